/*
 * Extends SimpleAdapter's default from/to binding so that each row's tvAddress is shown in the app
 * font, bold and sized by Utility, whenever the row's map has an "indirizzo" value.
 */
package com.welmevo.free4u.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.welmevo.free4u.R;
import com.welmevo.free4u.Utility;

import java.util.List;
import java.util.Map;

public class ListSearchAdapter extends SimpleAdapter 
{
	int resource;
	Context context;
	int[] to;
	String[] from;
	Activity act;
	List<? extends Map<String, ?>> lista;		
	
	/**
	 * Keeps the data list and the activity, which getView needs to read the address and to obtain
	 * the font and text size.
	 */
	public ListSearchAdapter(Context context, List<? extends Map<String, ?>> data,
		int resource, String[] from, int[] to, Activity act) {
 		super(context, data, resource, from, to);
 		this.act = act;
 		this.lista = data;
 		 
 }

public View getView(int position, View row, ViewGroup parent) {
	 View view = super.getView(position, row, parent);	  
	 TextView tvIndirizzo = (TextView) view.findViewById(R.id.tvAddress);
	 // Rows without an "indirizzo" entry keep whatever the base binding or a recycled view left in
	 // tvAddress.
	 if (lista.get(position).get("indirizzo") != null){
		tvIndirizzo.setTypeface(Utility.setFont(act), Typeface.BOLD);
	    tvIndirizzo.setTextSize(Utility.setSizeText(act, false, false, true, false));
	    tvIndirizzo.setText(lista.get(position).get("indirizzo").toString());
	 }
	  
	 return view;
	}
}
