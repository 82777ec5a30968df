/*
 * Renders one offer row per ParseObject, using a cached ViewHolder to avoid repeated view lookups.
 * Each row gets a thumbnail chosen by the device language, the shop name, its address and city,
 * the distance from the application's stored location, and an availability label. The label is
 * picked from the shared Free4UApplication.listAvailability levels. The context must be an
 * Activity, because it is cast to one for display size, fonts and image setup.
 */
package com.welmevo.free4u.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmevo.free4u.Free4UApplication;
import com.welmevo.free4u.R;
import com.welmevo.free4u.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

public class FreePonListAdapter extends ArrayAdapter<ParseObject> {
	
	private Context context;
	private int imgWidth;
	
	public FreePonListAdapter(Context context, List<ParseObject> items){
		super(context, 0, items);
		this.context = context;
		
		Point size = Utility.getInstance().getDisplaySize((Activity)context);
		// The thumbnail width is half the display width, for example 540 for a 1080-pixel-wide
		// screen, and is sent as the "w" parameter of the image URL.
		this.imgWidth = (int)(size.x * 0.5);
	}
	  
	/**
	 * One holder per inflated row, stored in the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		 public ImageView ivImmagine;
		 public TextView tvNomeLocale;
		 public TextView tvIndirizzo;
		 public TextView tvDistanza;
		 public TextView tvDisponibile;
		 }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		  
		ViewHolder viewHolder;
		// A recycled row keeps its previous content, so every field below is set or hidden on each
		// call.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.simple_row_layout, parent, false);
			viewHolder = new ViewHolder();
			rowView.setTag(viewHolder);

			viewHolder.ivImmagine = (ImageView) rowView.findViewById(R.id.ivImmagine);
			viewHolder.tvNomeLocale = (TextView) rowView.findViewById(R.id.tvNomeLocale);
			viewHolder.tvIndirizzo = (TextView) rowView.findViewById(R.id.tvIndirizzo);
			viewHolder.tvDistanza = (TextView) rowView.findViewById(R.id.tvDistanza);
			viewHolder.tvDisponibile = (TextView) rowView.findViewById(R.id.tvDisponibile);
		}else{
			viewHolder = (ViewHolder) rowView.getTag();
		}
		  
		final ParseObject item = getItem(position);
		
		// The upper-case language code is the key into the localized sub-objects: imageFileName,
		// city and description.
		String lang = Locale.getDefault().getLanguage().toUpperCase();
		if (lang == null)
			lang = "EN";
		
		Utility.SetImageFreePon((Activity)context, viewHolder.ivImmagine);
		final ParseObject imageFilename = item.getParseObject("imageFileName");
		// A missing, absent-for-this-language or blank file name falls back to the bundled marker
		// drawable.
		if(imageFilename == null || imageFilename.get(lang) == null ||
				imageFilename.get(lang).toString().trim().length()<=0){
        	viewHolder.ivImmagine.setImageResource(R.drawable.androidmarker);
        }else{
        	String url = "http://thumbs.example/partners/handlers/Thumbnails.ashx?w=" + imgWidth + "&img=/partners/public/" + imageFilename.get(lang);
        	ImageLoader.getInstance().displayImage(url, viewHolder.ivImmagine);          	
        }
		
		viewHolder.tvNomeLocale.setTypeface(Utility.setFont((Activity)context));
		viewHolder.tvNomeLocale.setText(item.getParseObject("shop").getString("name"));
		
		viewHolder.tvIndirizzo.setTypeface(Utility.setFont((Activity)context));
		// Requires the row's shop and that shop's city object to be present.
		String city = item.getParseObject("shop").getParseObject("city").getString(lang);
		viewHolder.tvIndirizzo.setText(item.getParseObject("shop").getString("address") + " - " + city);
		
		viewHolder.tvDistanza.setTypeface(Utility.setFont((Activity)context));
		// Without a known location the distance view is hidden, so a recycled row cannot show a
		// stale value.
		if (Free4UApplication.location != null){
			ParseGeoPoint origine = new ParseGeoPoint(Free4UApplication.location.getLatitude(), Free4UApplication.location.getLongitude());
			ParseGeoPoint pos = item.getParseObject("shop").getParseGeoPoint("position");
			double dist = Utility.formatDistance(pos, origine);
			String distanza = null;
			// Values under 1 are scaled by 1000 and labelled "Mt": 0.35 gives "350.0 Mt", while
			// 2.4 gives "2.4 Km".
			if (dist<1){
				dist = dist * 1000;
				distanza = dist + " Mt";
			}else
				distanza = dist + " Km";
			viewHolder.tvDistanza.setText(distanza);
			viewHolder.tvDistanza.setVisibility(View.VISIBLE);
		}else
			viewHolder.tvDistanza.setVisibility(View.GONE);
		
		viewHolder.tvDisponibile.setTypeface(Utility.setFont((Activity)context));
		int freePonTotal = item.getInt("freePonTotal");
		int freePonExpired = item.getInt("freePonExpired");
		int freePonDownloaded = item.getInt("freePonDownloaded");
		String sDisponibilita = null;
		// For example, 10 total + 2 expired - 5 downloaded gives 7 available.
		int freePonDisponibile = freePonTotal + freePonExpired - freePonDownloaded;
		if (Free4UApplication.listAvailability != null){
			int maxAvail = 0;
			// keeps the description of the first level whose minimum exceeds the available count
			for (ParseObject ob : Free4UApplication.listAvailability){
				maxAvail = ob.getInt("minNumberOfItems");
				
				if (ob.getParseObject("description") != null && ob.getParseObject("description").getString(lang) != null )
					sDisponibilita = URLDecoder.decode(ob.getParseObject("description").getString(lang));
				if (maxAvail > freePonDisponibile)
					break;
			}
		}
		// The label is hidden when the levels list is absent or no level provided a description.
		if (sDisponibilita != null) {
			viewHolder.tvDisponibile.setText(sDisponibilita);
			viewHolder.tvDisponibile.setVisibility(View.VISIBLE);
		} else
			viewHolder.tvDisponibile.setVisibility(View.GONE);
		return rowView;
	}
}
