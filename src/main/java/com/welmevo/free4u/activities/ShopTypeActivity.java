/*
 * Lists nearby shops that have at least one FreePonPack with statusFlag "A", each with its
 * distance from the device. onCreate reads the position stored in Free4UApplication.location. It
 * queries the Shops class within 100 km of that point, narrowed by a matching pack subquery. The
 * background callback turns each named shop into a map, and caricaLista binds the maps to the
 * ListView. Both queries serve cached results first.
 */
package com.welmevo.free4u.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.welmevo.free4u.Free4UApplication;
import com.welmevo.free4u.R;
import com.welmevo.free4u.Utility;
import com.welmevo.free4u.components.ListSimpleAdapter;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopTypeActivity extends Activity{
	List<Map<String,Object>> lista = null;
	ListView lvShop = null;
	double myLat = 0;
	double myLong = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_type);
		System.gc();
		lvShop = (ListView)findViewById(R.id.lvShop);
		
		//location
		
		myLat = Free4UApplication.location.getLatitude();
		myLong = Free4UApplication.location.getLongitude();
		
		lista = new ArrayList<Map<String,Object>>();
		
		final ParseGeoPoint pgp = new ParseGeoPoint(myLat,myLong);
		ParseQuery<ParseObject> queryShop = new ParseQuery<ParseObject>("Shops");
		queryShop.whereWithinKilometers("position", pgp, 100.0);
		queryShop.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
		// 1000 * 60 * 60 ms = 3,600,000 ms, so a cached result older than one hour is fetched
		// again from the network.
		queryShop.setMaxCacheAge(1000 * 60 * 60);
			ParseQuery queryFreePonPack = new ParseQuery("FreePonPack");
			queryFreePonPack.whereEqualTo("statusFlag", "A");
			queryFreePonPack.include("shop");
			queryFreePonPack.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
			queryFreePonPack.setMaxCacheAge(1000 * 60 * 60);
			
			
			// Keeps only shops whose idShop is the shopId of a pack returned by the inner query.
			queryShop.whereMatchesKeyInQuery("idShop", "shopId", queryFreePonPack);
			
			final ProgressDialog progress = ProgressDialog.show(ShopTypeActivity.this, getString(R.string.app_name), getString(R.string.download_incorso));
			
			    queryShop.findInBackground(new FindCallback<ParseObject>() { 
			    public void done(List<ParseObject> listShops, ParseException e) {
			       // On error the list stays empty, but caricaLista still runs and the progress
			       // dialog is still dismissed.
			       if(e==null){
			    	   
			    	   for(ParseObject o: listShops){
			    		   Map<String,Object> mpShop = new HashMap<String, Object>();
			    		   // Shops with no name are skipped entirely.
			    		   if(o.get("name")!=null){
			    			   mpShop.put("name", o.get("name"));
			    			   ParseGeoPoint p = o.getParseGeoPoint("position");
			    			   ParseGeoPoint origine = new ParseGeoPoint(myLat,myLong);
			    			   double dist = Utility.formatDistance(p,origine);
			    			   // Stored before the conversion below, so this value is always the
			    			   // unscaled result of formatDistance.
			    			   mpShop.put("dist", dist);
			    			   String distanza = "";
			    			   // Values under 1 are scaled by 1000 and labelled Mt; others keep
			    			   // their value and get Km. For example, 0.5 becomes "500.0 Mt" and
			    			   // 2.5 becomes "2.5 Km".
			    			   if(dist<1){
			    				   dist=dist*1000;
			    				   distanza = String.valueOf(dist)+" Mt";
			    			   }else{
			    				   distanza = String.valueOf(dist)+" Km";
			    			   }
			    			   
			    			   mpShop.put("position", distanza);
			    			   lista.add(mpShop);
			    		   }
			    		   
			    	   }
			       }
			       caricaLista();
			       progress.dismiss();
			       }
			    });
			    
			    
	}
	private void caricaLista(){
		// Maps each shop's name and position text onto the two TextViews of simple_row_layout.
		lvShop.setAdapter(new ListSimpleAdapter(this, lista, R.layout.simple_row_layout, new String[] {"name", "position"}, new int[] {R.id.tvNomeLocale, R.id.tvDistanza}));
	}
	@Override
	public void onBackPressed(){
		// Back goes to FreePonActivity with CLEAR_TOP and NO_HISTORY instead of the default
		// behaviour.
		Intent i = new Intent(getBaseContext(), FreePonActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
		startActivity(i);
	}
}
