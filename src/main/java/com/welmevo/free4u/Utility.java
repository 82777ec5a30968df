package com.welmevo.free4u;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmevo.free4u.activities.FreePonActivity;
import com.welmevo.free4u.activities.MyFreeponActivity;
import com.welmevo.free4u.activities.SettingActivity;
import com.welmevo.free4u.activities.UtenteCollegatoActivity;
import com.welmevo.free4u.activities.VetrinaActivity;
import com.welmevo.free4u.activities.VicinoaMeActivity;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Metodi di utilita' comuni alle activity: dimensioni dello schermo, font, header e tab bar,
 * immagini, distanze, date e stato del dispositivo.
 */
public class Utility {

	/**
	 * Created on the first call of getInstance and kept for the life of the process.
	 */
	private static Utility instance = null;

	// font dell'applicazione: non c'e' un file di font, si usa quello di sistema
	private static Typeface font = null;

	// dimensioni del testo (sp): titolo, sottotitolo, normale, piccolo
	private static final float SIZE_TITLE = 20;
	private static final float SIZE_SUBTITLE = 18;
	private static final float SIZE_NORMAL = 16;
	private static final float SIZE_SMALL = 14;

	public static Utility getInstance() {
		if (instance == null)
			instance = new Utility();
		return instance;
	}

	/**
	 * Dimensioni del display in pixel
	 */
	public Point getDisplaySize(Activity act) {
		Point size = new Point();
		act.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	public float getDensity(Activity act) {
		return act.getResources().getDisplayMetrics().density;
	}

	public int getWidthScreen(Activity act) {
		return getDisplaySize(act).x;
	}

	public int getHeigthScreen(Activity act) {
		return getDisplaySize(act).y;
	}

	/**
	 * Font dell'applicazione
	 */
	public static Typeface setFont(Activity act) {
		// Created once and shared by every caller; the activity argument is not read.
		if (font == null)
			font = Typeface.create("sans-serif", Typeface.NORMAL);
		return font;
	}

	/**
	 * Dimensione del testo (sp) secondo il flag impostato: titolo, sottotitolo, normale, piccolo.
	 */
	public static float setSizeText(Activity act, boolean title, boolean subtitle, boolean normal, boolean small) {
		// The first flag set wins: (true, true, false, false) gives 20; no flag set gives the
		// normal size 16.
		if (title)
			return SIZE_TITLE;
		if (subtitle)
			return SIZE_SUBTITLE;
		if (normal)
			return SIZE_NORMAL;
		if (small)
			return SIZE_SMALL;
		return SIZE_NORMAL;
	}

	/**
	 * Header della schermata (header.xml): font e dimensione del titolo
	 */
	public static void SetHeadertab(Activity act) {
		TextView tvHeaderTitle = (TextView) act.findViewById(R.id.tvHeaderTitle);
		// Screens without the header layout have no title view and are left alone.
		if (tvHeaderTitle != null) {
			tvHeaderTitle.setTypeface(setFont(act), Typeface.BOLD);
			tvHeaderTitle.setTextSize(setSizeText(act, true, false, false, false));
		}
	}

	/**
	 * Tab bar (tab_bar.xml): evidenzia il tab di indice index (0-4, 5 nessuno) e apre la schermata
	 * di ogni tab.
	 */
	public static void SetTabBar(final Activity act, int index) {
		// The position in this array is the index: 0 FreePonActivity, 1 VicinoaMeActivity, 2
		// MyFreeponActivity, 3 VetrinaActivity, 4 profile; any other value, such as 5, highlights
		// none.
		int[] tabs = { R.id.btnTabFreePon, R.id.btnTabVicinoAMe, R.id.btnTabMyFreePon, R.id.btnTabVetrina, R.id.btnTabProfilo };

		for (int i = 0; i < tabs.length; i++) {
			Button btnTab = (Button) act.findViewById(tabs[i]);
			// A layout may leave out any of the tabs.
			if (btnTab == null)
				continue;

			btnTab.setBackgroundColor(act.getResources().getColor(i == index ? R.color.tab_selected : R.color.tab_normal));

			// A final copy of i for the listener, which runs later, after the loop is over.
			final int tab = i;
			btnTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i;
					switch (tab) {
					case 0:
						i = new Intent(act, FreePonActivity.class);
						// NO_HISTORY keeps the FreePon list out of the back stack once it is left;
						// CLEAR_TOP closes the activities above an instance already in the task.
						i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						break;
					case 1:
						i = new Intent(act, VicinoaMeActivity.class);
						break;
					case 2:
						i = new Intent(act, MyFreeponActivity.class);
						break;
					case 3:
						i = new Intent(act, VetrinaActivity.class);
						break;
					// Tab 4, the profile.
					default:
						// utente non collegato: login
						if (ParseUser.getCurrentUser() != null)
							i = new Intent(act, UtenteCollegatoActivity.class);
						else
							i = new Intent(act, SettingActivity.class);
						break;
					}
					act.startActivity(i);
				}
			});
		}
	}

	/**
	 * Altezza della mappa di VicinoaMeActivity: un terzo dello schermo
	 */
	public static void SetMap(Activity act) {
		View mapView = act.findViewById(R.id.mapviewVicinoaMe);
		if (mapView == null)
			return;

		ViewGroup.LayoutParams lp = mapView.getLayoutParams();
		// A view not yet added to a parent can have no layout params.
		if (lp == null)
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// An 800 px high screen gives a 266 px map.
		lp.height = getInstance().getHeigthScreen(act) / 3;
		mapView.setLayoutParams(lp);
	}

	/**
	 * Immagine di una riga: un terzo della larghezza dello schermo, in proporzione 4:3
	 */
	public static void SetImageFreePon(Activity act, ImageView iv) {
		setImageSize(act, iv);
	}

	/**
	 * Sfondo dell'immagine di una riga: stesse dimensioni dell'immagine
	 */
	public static void SetImageSfondoFreepon(Activity act, ImageView iv) {
		setImageSize(act, iv);
	}

	private static void setImageSize(Activity act, ImageView iv) {
		if (iv == null)
			return;

		// A 480 px wide screen gives a 160 x 120 px image.
		int width = getInstance().getWidthScreen(act) / 3;
		int height = width * 3 / 4;

		ViewGroup.LayoutParams lp = iv.getLayoutParams();
		if (lp == null)
			lp = new ViewGroup.LayoutParams(width, height);
		lp.width = width;
		lp.height = height;
		iv.setLayoutParams(lp);
	}

	/**
	 * Scarica l'immagine e la decodifica campionata (inSampleSize) a circa reqWidth x reqHeight.
	 */
	public static Bitmap decodeSampledBitmapFromStream(String url, int reqWidth, int reqHeight) throws IOException {
		URLConnection conn = new URL(url).openConnection();
		// 15 s limits: a stalled connection or read throws SocketTimeoutException, an IOException,
		// instead of waiting without end.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);

		// lo stream si legge una sola volta: i byte servono per le due decodifiche
		byte[] data;
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			data = out.toByteArray();
		} finally {
			// Closed even when a read fails.
			in.close();
		}

		// prima le sole dimensioni
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds only outWidth and outHeight are filled; no pixel memory is
		// allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);

		// potenza di 2 piu' grande che lascia l'immagine almeno grande quanto richiesto
		int inSampleSize = 1;
		// An unknown requested size or an unreadable header keeps the sample at 1, the full size.
		if (reqWidth > 0 && reqHeight > 0 && options.outWidth > 0 && options.outHeight > 0) {
			int halfWidth = options.outWidth / 2;
			int halfHeight = options.outHeight / 2;
			// Example: a 2000 x 1500 image for 300 x 200; the halves 1000 x 750 still fit at 1 and
			// 2, at 4 they give 250 < 300, so the sample is 4 and the bitmap 500 x 375.
			while ((halfWidth / inSampleSize) >= reqWidth && (halfHeight / inSampleSize) >= reqHeight)
				inSampleSize *= 2;
		}

		// Must be reset, or the second decode also fills only the bounds and returns no bitmap.
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// decodeByteArray returns null for bytes that are not a supported image.
		if (bmp == null)
			throw new IOException("Immagine non decodificabile: " + url);
		return bmp;
	}

	/**
	 * Distanza in km tra le due posizioni, arrotondata per la visualizzazione: sotto 1 km al
	 * metro (0.35 -> mostrata come 350.0 Mt), altrimenti al decimo di km (3.2 Km).
	 */
	public static double formatDistance(ParseGeoPoint pos, ParseGeoPoint origine) {
		double km = pos.distanceInKilometersTo(origine);
		// Below 1 km three decimals are kept: 0.34567 km gives 0.346, i.e. 346 m; 0.9996 km rounds
		// up to 1.0 on this branch.
		if (km < 1)
			return Math.round(km * 1000) / 1000.0;
		return Math.round(km * 10) / 10.0;
	}

	/**
	 * Data formattata secondo pattern; "" per una data assente
	 */
	public static String formatDate(Date date, String pattern) {
		if (date == null)
			return "";
		// A new formatter per call, since SimpleDateFormat holds state while formatting; it uses
		// the default locale.
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Data corrente del dispositivo
	 */
	public static Date getDateDevice() {
		return new Date();
	}

	public static String deviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean isNetworkActive(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null service is treated as no network.
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network getActiveNetworkInfo gives null.
		return info != null && info.isConnected();
	}

	public static boolean isGPSActive(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static boolean stringIsNotNullOrEmpty(String s) {
		// Strings of only whitespace count as empty.
		return s != null && s.trim().length() > 0;
	}
}
