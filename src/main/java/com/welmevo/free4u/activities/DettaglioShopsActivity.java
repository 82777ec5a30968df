/*
 * Shows one shop's details, all read from intent extras, above a map with a marker at the shop's
 * coordinates. onCreate sizes the MapView and gives it its creation call. It then fills the text
 * views through caricaDettaglio, which ends by calling setUpMapIfNeeded. That method polls every
 * 100 ms until the map object is available, then adds the marker, zooms in, and installs a marker
 * click handler that offers to open Google navigation. The lifecycle overrides pass each event on
 * to the MapView. Back starts FreePonActivity instead of just finishing.
 */
package com.welmevo.free4u.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class DettaglioShopsActivity extends FragmentActivity
{
	/**
	 * Stays null until the MapView hands back a map; once set, setUpMapIfNeeded does nothing, so
	 * the marker and listener are added only once.
	 */
	private GoogleMap mMap;
	private MapView mMapView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_window);
		
		System.gc();
		Utility.SetHeadertab(this);
		Utility.SetTabBar(this, 3);
		
		// The map height is 200 scaled by screen density, e.g. 400 px at density 2.0. The 30 top
		// margin is in raw pixels.
		LinearLayout.LayoutParams  llMv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,(int) (200 * Utility.getInstance().getDensity(this)));
		llMv.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		llMv.topMargin = 30;
		
		mMapView = ((MapView) findViewById(R.id.mapviewDettVicinoAMe));
		// MapView needs its own lifecycle calls, starting with onCreate before any other use; the
		// overrides below forward onResume, onPause, onDestroy, onLowMemory and
		// onSaveInstanceState.
		mMapView.onCreate(savedInstanceState);
		mMapView.setLayoutParams(llMv);
		
		caricaDettaglio();
		
		Button btnGallery = (Button) findViewById(R.id.btnGallery);
		
		btnGallery.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(getBaseContext(), GallerShopActivity.class);
				startActivity(i);
				
			}
		});
	}
	
	private void setUpMapIfNeeded() 
	{
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null)
		{
			// getMap can return null while the map is not ready yet; the else branch handles that
			// by retrying.
			mMap = ((MapView) findViewById(R.id.mapviewDettVicinoAMe)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null)
			{

			// The Map is verified. It is now safe to manipulate the map.
				try
				{
					MapsInitializer.initialize(DettaglioShopsActivity.this);
				} 
				catch (Exception e) 
				{
			        e.printStackTrace();
			    }
				setUpMap();
			}
			else
			{
				// Reschedules itself on the view's handler every 100 ms until getMap succeeds.
				// Because mMap stays null until then, repeated calls from onResume also keep
				// polling.
				findViewById(R.id.mapviewDettVicinoAMe).postDelayed(new Runnable()
				{
					public void run()
					{
						setUpMapIfNeeded();
					}
				}, 100);
			}
		}
	}
	
	private void setUpMap() 
	{
		// Missing coordinate extras default to 0, which places the marker at latitude 0, longitude
		// 0.
		final double lat = getIntent().getDoubleExtra("lat", 0);
		final double longi = getIntent().getDoubleExtra("longi", 0);
		final String nome = getIntent().getStringExtra("nomelocale");
		
		///aggiungo il mark
		mMap.addMarker(new MarkerOptions()
		.position(new LatLng(lat, longi))
		.title(nome)
		.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker))).showInfoWindow();
		
		// Centres the camera on the shop at zoom level 9 with an animation.
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
				new LatLng(lat, longi), 9));

		// quando premo sul mark mi trascino sulla nav di google maps
		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
		{
			@Override
			public boolean onMarkerClick(Marker marker) 
			{
				// Builds the navigation query from the marker position, e.g. latitude 45.5 and
				// longitude 9.2 give "45.5,9.2", then "google.navigation:q=45.5,9.2".
				final String pos = marker.getPosition().latitude+","+marker.getPosition().longitude;
				
				new AlertDialog.Builder(DettaglioShopsActivity.this).setTitle(nome)
			    .setMessage(R.string.activate_maps)
			    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
					}
				}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
				{
				     public void onClick(DialogInterface dialog, int which) 
				     {
				    	 dialog.dismiss();
				    	 Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+pos));
						 startActivity(i);
				     }
				}).show();
				
				// Returning false lets the map also run its default marker behaviour (centring on
				// it and showing the info window) besides this dialog.
				return false;
			}
		});
	}
	
	private void caricaDettaglio()
	{
		
		TextView tvNomeLocale = (TextView) findViewById(R.id.tvNomeLocale);
		TextView tvIndirizzo = (TextView) findViewById(R.id.tvIndirizzo);
		TextView tvSitoWeb = (TextView) findViewById(R.id.tvSiteWeb);
		TextView tvEmail = (TextView) findViewById(R.id.tvEmail);
		TextView tvDescrizioneLocale = (TextView) findViewById(R.id.tvDescrizioneLocale);
		TextView tvDistanza = (TextView) findViewById(R.id.tvDistanza);
		// Each present extra among indirizzo, citta and nazione is appended with a leading space.
		// For example, "Via Roma 1" plus "Milano" gives "Via Roma 1 Milano". If only citta is
		// present, the result is " Milano" with a leading space.
		String indirizzoLocale = "";
		
		
		if(getIntent().getStringExtra("nomelocale")!= null)
		{
			tvNomeLocale.setTypeface(Utility.setFont(this));
			tvNomeLocale.setText(getIntent().getStringExtra("nomelocale"));
		}
		
		if(getIntent().getStringExtra("indirizzo")!= null)
		{
			indirizzoLocale = getIntent().getStringExtra("indirizzo");
		}
		if(getIntent().getStringExtra("citta")!= null)
		{
			indirizzoLocale = indirizzoLocale +" "+ getIntent().getStringExtra("citta");
		}
		if(getIntent().getStringExtra("nazione")!= null)
		{
			indirizzoLocale = indirizzoLocale +" "+ getIntent().getStringExtra("nazione");
		}
		
		// The address view is always set, and it becomes an empty string when all three extras are
		// missing.
		tvIndirizzo.setTypeface(Utility.setFont(this));
		tvIndirizzo.setText(indirizzoLocale);
		
		if(getIntent().getStringExtra("sitoweb")!= null)
		{
			tvSitoWeb.setTypeface(Utility.setFont(this));
			tvSitoWeb.setText(getIntent().getStringExtra("sitoweb"));
		}
		
		if(getIntent().getStringExtra("email")!= null)
		{
			tvEmail.setTypeface(Utility.setFont(this));
			tvEmail.setText(getIntent().getStringExtra("email"));
		}
		if(getIntent().getStringExtra("description")!= null)
		{
			tvDescrizioneLocale.setTypeface(Utility.setFont(this));
			tvDescrizioneLocale.setText(getIntent().getStringExtra("description"));
		}
		if(getIntent().getStringExtra("position")!= null)
		{
			tvDistanza.setTypeface(Utility.setFont(this));
			// Shows the testo_distanza resource, a space, then the "position" extra as given.
			tvDistanza.setText(getResources().getString(R.string.testo_distanza)+" "+getIntent().getStringExtra("position"));
		}
		
		// Map setup starts only after the text views are filled.
		setUpMapIfNeeded();
	}
	

	@Override
	protected void onResume()
	{
		super.onResume();
		if(mMapView != null)
		{
			mMapView.onResume();
			// Safe to call again on each resume: once mMap is set, it returns at once.
			setUpMapIfNeeded();
		}
	}

	@Override
	protected void onPause()
	{
		// Pause and destroy reach the MapView before the superclass call, mirroring resume, where
		// the superclass call comes first.
		if(mMapView != null)
		{
			mMapView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		if(mMapView != null)
		{
			mMapView.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		if(mMapView != null)
		{
			mMapView.onLowMemory();
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);
	    if(mMapView != null)
		{
	    	mMapView.onSaveInstanceState(outState);
	    }
	}
	
	@Override
	public void onBackPressed()
	{
		// CLEAR_TOP removes activities above an existing FreePonActivity in the task. NO_HISTORY
		// keeps the started screen out of the back stack once the user leaves it.
		Intent i = new Intent(getBaseContext(), FreePonActivity.class);
		i.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
}
