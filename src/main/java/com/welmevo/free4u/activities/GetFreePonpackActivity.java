/*
 * Calls the Parse cloud function useFreepon with a fixed freeponDetailId and this device's id,
 * logs whether the function answered true or false, or logs the error, and then calls caricaLista.
 * caricaLista attaches a ListSimpleAdapter showing each row's "phoneSo" value, but only when
 * listFreePon holds rows.
 */
package com.welmevo.free4u.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.welmevo.free4u.R;
import com.welmevo.free4u.Utility;
import com.welmevo.free4u.components.ListSimpleAdapter;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Classe che richiama la cloud function useFreepon per il dispositivo e mostra la lista dei freepon
 */
public class GetFreePonpackActivity extends Activity{
	private ListView lvFreeponPack;
	/**
	 * Rows keyed by "phoneSo"; reset to an empty list in onCreate.
	 */
	List<Map<String,Object>> listFreePon=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_freeponpack);
		
		System.gc();
		
		lvFreeponPack = (ListView)findViewById(R.id.lvFreePonPack);
		
		new Utility();
		final Map<String, Object> mpFreePon = new HashMap<String, Object>();
		
		// parametro objectId freepon passato alla cloud function
		mpFreePon.put("freeponDetailId", "IqjzDMB5MB");
		// id unico dispositivo
		mpFreePon.put("phoneId", Utility.deviceId(this));
		
		listFreePon = new ArrayList<Map<String,Object>>();

		ParseCloud.callFunctionInBackground("useFreepon", mpFreePon, new FunctionCallback<Object>() {
			@Override
            public void done(Object object, ParseException e) {
              if (e == null) {
            	  new HashMap<String,Object>();
            	  // The result is unboxed as a Boolean, so a null or non-Boolean answer throws
            	  // inside the callback before caricaLista is reached.
            	  final boolean ob = (Boolean) object;
            	  
            	  if(ob)
            		  Log.i("msg", "FreePon scaricato");
            	  else
            		  Log.i("msg", "FreePon NON scaricato");
              }
              else
            	  Log.e("msg", "useFreepon", e);
              
              // Reached after success and after a reported error alike.
              caricaLista();
            }
          });
		
	}
	
	private void caricaLista(){
		// With no rows no adapter is set and the list stays empty.
		if(listFreePon.size()>0)
			lvFreeponPack.setAdapter(new ListSimpleAdapter(this, listFreePon, R.layout.simple_row_layout, new String[] {"phoneSo"} , new int[] {R.id.tvSimpleDescrizione}));
	}
	
	@Override
	public void onBackPressed() {
		Intent i = new Intent(getBaseContext(), FreePonActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
}
