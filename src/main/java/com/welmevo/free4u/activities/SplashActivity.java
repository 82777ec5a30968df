/*
 * Shows the splash screen, starts location tracking into the shared Free4UApplication.location,
 * and on a worker thread loads startup data before opening FreePonActivity. onCreate registers
 * location listeners, then either waits for the user to dismiss a push-notification alert or
 * starts init() straight away. init() fetches the general conditions in the background, downloads
 * and shows a sponsor image, reads the current user's search radius and email, and holds the
 * splash for a minimum time. onDestroy removes every listener that onCreate registered.
 */
package com.welmevo.free4u.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.Toast;

import com.welmevo.free4u.Free4UApplication;
import com.welmevo.free4u.R;
import com.welmevo.free4u.Utility;
import com.welmevo.free4u.dto.Avaibility;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SplashActivity extends Activity {

	/**
	 * Created on the UI thread so noConnection() can post a toast to it from the init() worker
	 * thread.
	 */
	Handler noConnectionHandler;

	// The location listeners registered here, removed when the screen is destroyed.
	LocationListener ll, llGps, llNetwork;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		noConnectionHandler = new Handler();

		// Published so other code can reach the app's private files directory.
		Free4UApplication.FILES_DIR = getFilesDir().toString();

		LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		ll = new MyLocationListner();
	
		// Updates are requested every second or every 5 metres.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 5, ll);

		// The location is seeded from the last known GPS fix, then from the network fix if GPS
		// gave none; a provider with no cached fix gets its own listener, kept in llGps or
		// llNetwork, that writes each update to the shared location.
		Location loc = null;

		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		if (Utility.isGPSActive(this)) {
			loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc != null)
				Free4UApplication.location = loc;
			else {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2, 1, llGps = new LocationListener() {

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {
					}

					@Override
					public void onProviderEnabled(String provider) {
					}

					@Override
					public void onProviderDisabled(String provider) {
					}

					@Override
					public void onLocationChanged(Location location) {
						Free4UApplication.location = location;
					}
				});
			}
		}
		// Also runs when GPS is active but had no cached fix, so both fallback listeners can end
		// up registered.
		if (loc == null && Utility.isNetworkActive(this)) {
			loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (loc != null)
				Free4UApplication.location = loc;
			else {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2, 1, llNetwork = new LocationListener() {

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {
					}

					@Override
					public void onProviderEnabled(String provider) {
					}

					@Override
					public void onProviderDisabled(String provider) {
					}

					@Override
					public void onLocationChanged(Location location) {
						Free4UApplication.location = location;
					}
				});
			}
		}

		// A push opened through Parse carries its payload as JSON in this extra; its alert text is
		// shown in a modal dialog, and init() starts only after OK is pressed.
		String msg = getIntent().getStringExtra("com.parse.Data");

		if (msg != null && msg.length() > 0) {
			try {
				JSONObject js = new JSONObject(msg);

				new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(js.getString("alert")).setCancelable(false)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Thread t = new Thread(new Runnable() {
									@Override
									public void run() {
										init();
									}
								});

								t.start();
							}
						}).show();

			} catch (Exception e) {
				// Malformed JSON or a missing alert key lands here, and startup continues without
				// the dialog.
				e.printStackTrace();


				new Thread(new Runnable() {
					@Override
					public void run() {
						init();
					}
				}).start();



			}

		} else {

			// With no push payload, loading starts at once, off the UI thread because init()
			// blocks on the network and sleeps.
			new Thread(new Runnable() {
				@Override
				public void run() {
					init();
				}
			}).start();

		}

	}

	@Override
	protected void onDestroy() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// ll is registered in every onCreate, while the fallback listeners exist only when their
		// provider had no cached fix.
		lm.removeUpdates(ll);
		if (llGps != null)
			lm.removeUpdates(llGps);
		if (llNetwork != null)
			lm.removeUpdates(llNetwork);
		super.onDestroy();
	}

	/**
	 * True when an active network is connected, whether roaming or not; false when no network is
	 * active.
	 */
	public boolean haveInternet() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			if (info.isRoaming()) {
				return true;
			}
			return true;
		}
		return false;
	}

	/**
	 * Runs on a worker thread. A failure in any loading step shows a toast, but FreePonActivity is
	 * still started afterwards.
	 */
	protected void init() {

		Intent i = null;

		long time = System.currentTimeMillis();

		try {

			ParseQuery<ParseObject> pq = new ParseQuery<ParseObject>("GeneralUseConditions");

			pq.include("description");

			// Cached results up to one hour old (60 × 60000 ms = 3,600,000 ms) are used before the
			// network is queried.
			pq.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
			pq.setMaxCacheAge(60 * 60000);

			pq.findInBackground(new FindCallback<ParseObject>() {

				@Override
				public void done(List<ParseObject> listp, ParseException exc) {
					if (exc != null)
						return;
					// Each row overwrites the conditions text, so with several rows the last one
					// wins; the text is read from the description field named by the upper-case
					// device language code, for example IT.
					for (ParseObject po : listp) {
						String lang = Locale.getDefault().getLanguage().toUpperCase();
						ParseObject condizioniGenerali = po.getParseObject("description");
						if (condizioniGenerali != null) {
							if (lang != null)
								Free4UApplication.condizioneGenerali = condizioniGenerali.getString(lang);
							else
								Free4UApplication.condizioneGenerali = condizioniGenerali.getString("EN");
						} else
							Free4UApplication.condizioneGenerali = " ";
					}
				}
			});

			URL imageURL = new URL("https://sponsor.example/partners/sponsor.ashx");
			InputStream in = imageURL.openConnection().getInputStream();
			Bitmap bm = BitmapFactory.decodeStream(in);
			in.close();

			// keep the splash on screen for at least two seconds
			while (true) {
				if (System.currentTimeMillis() - time >= 2000)
					break;
				// Polls in 100 ms steps until 2000 ms have passed since init() began, so this
				// minimum also covers the image download time.
				Thread.sleep(100);
			}

			final ImageView ivSplash = (ImageView) findViewById(R.id.ivSplash);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ivSplash.setImageBitmap(bm);
				}
			});

			// Restarts the clock so the final wait measures only the user and availability steps.
			time = System.currentTimeMillis();

			ParseUser utente = ParseUser.getCurrentUser();
			// fetchIfNeeded blocks until the user's fields are loaded; it is called only for a
			// user that has been saved and so has an object id.
			if (utente != null && utente.getObjectId() != null) {
				utente.fetchIfNeeded();
				Free4UApplication.distanzakm = utente.getDouble("searchRadius");
				Free4UApplication.email = utente.getEmail();
			}
			
			Avaibility av = new Avaibility("Avaibility");
			av.getAvaibility();

			// A radius under 1 km, including an unset 0, becomes 999 km.
			if (Free4UApplication.distanzakm < 1)
				Free4UApplication.distanzakm = 999;

		} catch (Throwable e1) {
			e1.printStackTrace();

			noConnection();
		}

		long timeElapsed = System.currentTimeMillis() - time;

		// Pads the second phase to 2500 ms: 700 ms spent leaves an 1800 ms sleep, while 3000 ms
		// spent leaves none.
		long sleepTime = 2500 - timeElapsed;

		if (sleepTime > 0)
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e1) {
			}

		i = new Intent(getBaseContext(), FreePonActivity.class);

		startActivity(i);

	}

	/**
	 * Posted through noConnectionHandler because init() calls this from a worker thread and a
	 * toast must be shown on the UI thread.
	 */
	private void noConnection() {
		noConnectionHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(SplashActivity.this, "Impossibile scaricare i contenuti, verificare la connessione di rete", Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

}
