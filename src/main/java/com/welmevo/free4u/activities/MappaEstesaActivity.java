package com.welmevo.free4u.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.welmevo.free4u.Free4UApplication;
import com.welmevo.free4u.R;
import com.welmevo.free4u.Utility;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows the shop passed in the intent extras ("nomelocale", "latitudine", "longitudine") and the
 * user's last known position as two markers on a full-screen MapView.
 */
public class MappaEstesaActivity extends FragmentActivity {

	// Maps integration
	private GoogleMap mMap;
	private MapView mMapView;
	
	// Called when the activity is first created.
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.mappa_grande);
		
		// Free memory if possible
		System.gc();
				
		//*********************************************
		// Header (Free Pon) tab
		Utility.SetHeadertab(this);

		//*********************************************
		// Title
		TextView tvTitolo = (TextView) this.findViewById(R.id.tvTitolo);
		String nomeLocale = this.getIntent().getStringExtra("nomelocale");
		tvTitolo.setTypeface(Utility.setFont(this), Typeface.BOLD);
		tvTitolo.setTextSize(Utility.setSizeText(this, false, false, true, false));
		tvTitolo.setText(nomeLocale);
	
		mMapView = (MapView) findViewById(R.id.mapviewVicinoaMe);
		
		// A MapView has to receive the activity lifecycle calls forwarded to it, starting with
		// onCreate and the saved state, before its map can be obtained.
		mMapView.onCreate(icicle);

		// Without a network the map is not set up here, but onResume tries again.
		if(Utility.isNetworkActive(this)){
				
			// Posizione del locale passata dall'intent
			double latitudine = this.getIntent().getDoubleExtra("latitudine",0);
			double longitudine = this.getIntent().getDoubleExtra("longitudine",0);
				
			setUpMapIfNeeded(latitudine, longitudine);

		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (mMapView != null) { // my map view
	        mMapView.onResume();
	      
			// Posizione del locale passata dall'intent
			double lat = this.getIntent().getDoubleExtra("latitudine",0);
			double lon = this.getIntent().getDoubleExtra("longitudine",0);
				
			// This does nothing once mMap is set, so repeated resumes do not add duplicate
			// markers.
			setUpMapIfNeeded(lat, lon);
	    }

	}

	@Override
	protected void onPause() {

		// The map view is paused before the activity itself, the reverse of the resume order.
		if (mMapView != null) { // my map view
			mMapView.onPause();
		}
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		
		if (mMapView != null) { // my map view
			mMapView.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mMapView != null) { // my map view
			mMapView.onLowMemory();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}
	
	//************************************
		// Maps part
		//************************************
	    /**
	     * Sets up the map if it has not already been instantiated. This ensures that
	     * setUpMap is only called once, when {@link #mMap} is not null.
	     * <p>
	     * It is called from {@link #onCreate(Bundle)} and from {@link #onResume()}, so the map
	     * is set up even when onCreate is not called again. While the map is not available
	     * it retries shortly after, without blocking.
	     */
	    private void setUpMapIfNeeded(double lat, double lon) {
	        // Do a null check to confirm that we have not already instantiated the map.
	    
	        if (mMap == null) {
	        	  // If the map is not ready yet, the else branch posts a retry in 100 ms until
	        	  // getMap returns a map.
	        	  mMap = ((MapView)findViewById(R.id.mapviewVicinoaMe)).getMap();
	              // Check if we were successful in obtaining the map.
	              if (mMap != null) {
	            	  // This runs before setUpMap so BitmapDescriptorFactory can build the marker
	            	  // icons; a failure is only printed.
	            	  try {
	            		  // Google Maps Initialize
	            		  MapsInitializer.initialize(this);
	            	  } catch(Exception e){
	            		  e.printStackTrace();
	            	  }
	              
	            	  setUpMap(lat,lon);
	          		
	              } else {
	            	// Retry in 100 ms, without blocking the UI thread
	            	  findViewById(R.id.mapviewVicinoaMe).postDelayed(new Runnable() {
	            		  public void run() {
	            			  setUpMapIfNeeded(lat,lon);
	            		  }
	            	  }, 100);
	              }
	        }
	        
	    }
		
	/**
	 * Adds the user's marker and the shop's marker, sets the marker click listener
	 * and moves the camera to the shop.
	 * <p>
	 * This should only be called once and when we are sure that {@link #mMap} is not null.
	 */
	private void setUpMap(double lat, double lon) {
		String nomeLocale = this.getIntent().getStringExtra("nomelocale");

		// With no known location the "Me" marker is placed at 0,0.
		double mlon = 0;
		double mlat = 0;
		
		if(Free4UApplication.location!=null){
			mlon = Free4UApplication.location.getLongitude();
			mlat = Free4UApplication.location.getLatitude();
		}
		// Puntatore
		final Marker memarker = mMap.addMarker(new MarkerOptions().position(
				new LatLng(mlat, mlon)).title("Me").icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)));   
		
		// Posizione del negozio
		mMap.addMarker(new MarkerOptions().position(
				new LatLng(lat, lon)).title(nomeLocale).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));
		
		// Returning true for the user's own marker consumes the click, so nothing else happens.
		// Returning false for the shop marker keeps the map's default behaviour and also opens the
		// navigation dialog.
		mMap.setOnMarkerClickListener ( new  GoogleMap.OnMarkerClickListener() {

			public  boolean  onMarkerClick (Marker marker) {
				boolean retValue = true;
			
				if(marker == memarker){
					retValue = true;
				} else {
					retValue = false;		
					// Destination as "lat,lon", for example "45.46,9.19", which becomes the q
					// parameter of the navigation URI.
					final String pos = marker.getPosition().latitude+","+marker.getPosition().longitude;
					
					
					// get alertbuilder
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MappaEstesaActivity.this);
					// set title
					alertDialogBuilder.setTitle(nomeLocale);
			
					// Show Alert
					alertDialogBuilder.setMessage(R.string.activate_maps).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
							}
					}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									// Nel campo q si passano le coordinate della destinazione
									Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+pos));
									startActivity(i);
							}
						})
						.show();	
				}
				
				return retValue;
			}
		}
        ); 
		
		// The camera centres on the shop, not on the user, at zoom level 9.
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 9));
		
	}

	/**
	 * Back opens FreePonActivity and clears the activities above it. super is not called, so the
	 * back key does not finish this activity by itself.
	 */
	public void onBackPressed(){
    	Intent i;
    	i = new Intent(getBaseContext(), FreePonActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
}
