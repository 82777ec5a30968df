/*
 * Shows the detail of a FreePon pack, or of a shop alone when only a shop id is passed, and lets
 * the user download or use the pack, share it on Facebook and see the shop on a map. onCreate
 * loads the pack or shop on a worker thread, along with any exception calendar entry in force
 * today. It wraps them in a FreePonPack held in fpp, then fills the views on the UI thread. That
 * UI step ends by wiring the Facebook button and calling setButtonFreePon, which asks Parse cloud
 * functions whether a download is allowed and whether the user already holds a FreePon of the
 * pack, then shows Download or Use. The map view is created only when the network is active, and
 * the lifecycle overrides reach it through mMapView.
 */
package com.welmevo.free4u.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmevo.free4u.Costants;
import com.welmevo.free4u.Free4UApplication;
import com.welmevo.free4u.R;
import com.welmevo.free4u.Utility;
import com.welmevo.free4u.dto.FreePonPack;
import com.welmevo.free4u.synchro.ImageAdapter;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQuery.CachePolicy;
import com.parse.ParseUser;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Its state is filled in two steps: the loaded pack and map fields by onCreate's UI runnable, and
 * the FreePon detail id and availability error by setButtonFreePon.
 */
public class DettaglioFreePonPackActivity extends FragmentActivity {

	/*********************************************************************************
	 *
	 * Dichiarazioni
	 *
	 *********************************************************************************/

	private String err;
	/**
	 * Id of the user's FreePon detail for this pack. It comes from the intent, from
	 * getFreeponOfPack, or becomes "errore" when the post-download lookup fails, and is passed to
	 * EncoderActivity by the Use button.
	 */
	private String objectIdDetail;
	/**
	 * Client used both for the login dialog and for the feed dialog; onActivityResult forwards
	 * results to it, so it must be set before any non-999 result arrives.
	 */
	private Facebook facebook;
	/**
	 * The three fb fields are set once the pack is loaded and read by scriviPostFacebook when the
	 * share button is pressed.
	 */
	private String fbDescription;
	private String fbImageUrl;
	private String fbUrl;
	/**
	 * Written on the worker thread and read only from runnables and listeners that run after that
	 * write, starting with the UI runnable posted just after it.
	 */
	private FreePonPack fpp;
	/**
	 * Stays null when the network was down at load time, and every lifecycle override skips the
	 * map in that case.
	 */
	private MapView mMapView;
	/**
	 * Set by setUpMapIfNeeded once the MapView hands out a map; while null, setUpMapIfNeeded keeps
	 * retrying.
	 */
	private GoogleMap mMap;


	/*********************************************************************************
	 *
	 * onCreate
	 *
	 *********************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is set before the header and tab bar helpers run. The tab bar gets index 3
		// when the vetrina extra is true, otherwise 0 when a freepon extra is present and 2 when
		// it is not.
		setContentView(R.layout.dettaglio_freepon);

		// set Head Tab
		Utility.SetHeadertab(DettaglioFreePonPackActivity.this);

		// set Tab Bar
		if (getIntent().getStringExtra("freepon") != null)
			Utility.SetTabBar(DettaglioFreePonPackActivity.this, getIntent().getBooleanExtra("vetrina", false) ? 3 : 0);
		else
			Utility.SetTabBar(DettaglioFreePonPackActivity.this, getIntent().getBooleanExtra("vetrina", false) ? 3 : 2);

		// Shown on the UI thread before the worker starts and dismissed by the worker itself once
		// its queries end.
		final ProgressDialog pbAttesaQuery = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.download_incorso));

		// Parse queries run here with the blocking find(). All view work is sent to runOnUiThread
		// below, where the shop window query and setButtonFreePon's cloud calls still wait for
		// the server.
		new Thread(new Runnable() {
			// Two try blocks run in order: the first fills objects, and the second builds fpp from
			// objects and posts the view work.
			public void run() {
				// get FreePon
				String objectId = getIntent().getStringExtra("objectId");
				// Stays null if the first query throws, in which case the second try fails at
				// objects.get(0) and no view work is posted.
				List<ParseObject> objects = null;

				try {
					// costruisco l'oggetto FreePonPack
					if (objectId != null) {
						// Loads the pack by id, pulling in its shop and the shop's user, city,
						// nation and description, so the UI runnable can read them without further
						// fetches.
						ParseQuery queryFreePonPack = new ParseQuery("FreePonPack");
						// Uses a cached result up to one hour old (3600000 ms) and goes to the
						// network only when no such cache exists.
						queryFreePonPack.setCachePolicy(CachePolicy.CACHE_ELSE_NETWORK);
						queryFreePonPack.setMaxCacheAge(3600000L);
						queryFreePonPack.whereEqualTo("objectId", objectId);

						queryFreePonPack.include("description");
						queryFreePonPack.include("title");
						queryFreePonPack.include("imageFileName");
						queryFreePonPack.include("shop");
						queryFreePonPack.include("shop.user");
						queryFreePonPack.include("shop.city");
						queryFreePonPack.include("shop.nation");
						queryFreePonPack.include("shop.description");
						queryFreePonPack.include("useConditions");
						objects = queryFreePonPack.find();
					} else {
						// Shop-only mode: no pack id was passed, so a pack object is built in
						// memory around the fetched shop.
						String shopId = getIntent().getStringExtra("shopId");
						ParseQuery qshop = new ParseQuery("Shops");
						qshop.setCachePolicy(CachePolicy.CACHE_ELSE_NETWORK);
						qshop.setMaxCacheAge(3600000L);

						qshop.include("user");
						qshop.include("city");
						qshop.include("nation");
						qshop.include("description");
						qshop.whereEqualTo("objectId", shopId);
						// The built object has no objectId, so the exception query and the
						// Download and Use buttons are skipped for it further down.
						objects = new ArrayList<ParseObject>();
						ParseObject po = new ParseObject("FreePonPack");
						// With no matching shop, get(0) throws and objects stays the empty list
						// created just above, so the second try fails too.
						po.put("shop", qshop.find().get(0));
						po.put("statusFlag", "E");
						objects.add(po);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				try {
					// With a pack, this is the single result of the objectId query; in shop-only
					// mode it is the in-memory object.
					ParseObject po = objects.get(0);
					// costruisco l'oggetto FreePonPackException
					ParseObject poExtra = null;
					// Exception calendar entries exist only for real packs, so shop-only mode
					// passes a null extra to FreePonPack.
					if (objectId != null) {
						ParseQuery queryFreePonPackException = new ParseQuery("FreePonExceptionCalendar");
						queryFreePonPackException.setCachePolicy(CachePolicy.CACHE_ELSE_NETWORK);
						queryFreePonPackException.setMaxCacheAge(3600000L);
						// Keeps entries of this pack with flag "A" whose window contains the
						// device date: start on or before it and end on or after it.
						queryFreePonPackException.whereEqualTo("freePonPack", po);
						queryFreePonPackException.whereEqualTo("flagStatus", "A");
						queryFreePonPackException.whereGreaterThanOrEqualTo("exceptionEndDate", Utility.getDateDevice());
						queryFreePonPackException.whereLessThanOrEqualTo("exceptionStartDate", Utility.getDateDevice());

						queryFreePonPackException.include("description");
						queryFreePonPackException.include("title");
						queryFreePonPackException.include("imageFileName");

						// When several entries match, only the first returned one is used.
						List<ParseObject> objExtra = queryFreePonPackException.find();
						if (objExtra.size() > 0)
							poExtra = objExtra.get(0);
						else
							poExtra = null;
					}

					// FreePonPack combines the pack with the optional exception entry; every view
					// below reads title, description, image, status and shop through it.
					fpp = new FreePonPack(po, poExtra);

					// View updates must run on the UI thread; the worker only posts this runnable
					// and does not wait for it.
					runOnUiThread(new Runnable() {
						@SuppressWarnings("rawtypes")
						public void run() {

							// The upper-cased language code, such as "IT" for an Italian device,
							// is used as the field name for localized text in city, description,
							// image and condition objects.
							String lang = Locale.getDefault().getLanguage().toUpperCase();
							if (lang == null)
								lang = "EN";

							// costruisco la view con i dati ricavati
							TextView tvTitle = (TextView) findViewById(R.id.tvTitolo);
							tvTitle.setText(fpp.getTitle());
							ImageView ivtTitolo = (ImageView) findViewById(R.id.ivtTitolo);
							// measure(0, 0) measures the image with no size limit, so the title
							// gets the image's natural height.
							ivtTitolo.measure(0, 0);
							tvTitle.setHeight(ivtTitolo.getMeasuredHeight());

							TextView tvNomeLocale = (TextView) findViewById(R.id.tvNomeLocale);
							tvNomeLocale.setText(fpp.getPoShop().getString("name"));

							TextView tvIndirizzo = (TextView) findViewById(R.id.tvIndirizzo);
							// Each contact row is filled and linkified only when its shop field is
							// non-empty, and is removed from the layout otherwise.
							if (Utility.stringIsNotNullOrEmpty(fpp.getPoShop().getString("address"))) {
								tvIndirizzo.setTypeface(Utility.setFont(DettaglioFreePonPackActivity.this));
								if (fpp.getPoShop().getParseObject("nation") != null && fpp.getPoShop().getParseObject("nation").getString("description") != null) {
									// Builds "address - city - nation", with the city in the
									// device language; when the nation or its description is
									// missing, the nation part is left out.
									tvIndirizzo.setText(new StringBuilder(fpp.getPoShop().getString("address")).append(" - ")
											.append(fpp.getPoShop().getParseObject("city").getString(lang)).append(" - ")
											.append(fpp.getPoShop().getParseObject("nation").getString("description")).toString());
								} else {
									tvIndirizzo.setText(new StringBuilder(fpp.getPoShop().getString("address")).append(" - ")
											.append(fpp.getPoShop().getParseObject("city").getString(lang)).toString());
								}

								tvIndirizzo.setClickable(true);
								tvIndirizzo.setTextSize(Utility.setSizeText(DettaglioFreePonPackActivity.this, false, false, false, true));
								// Linkify makes the text tappable as a map address, so the row can
								// open a maps app.
								Linkify.addLinks(tvIndirizzo, Linkify.MAP_ADDRESSES);
							} else
								tvIndirizzo.setVisibility(View.GONE);

							TextView tvTelefono = (TextView) findViewById(R.id.tvPhone);
							if (Utility.stringIsNotNullOrEmpty(fpp.getPoShop().getString("phone"))) {
								tvTelefono.setTypeface(Utility.setFont(DettaglioFreePonPackActivity.this));
								tvTelefono.setText(new StringBuilder(getResources().getString(R.string.telefono)).append(" ").append(
										fpp.getPoShop().getString("phone")).toString());
								tvTelefono.setClickable(true);
								tvTelefono.setTextSize(Utility.setSizeText(DettaglioFreePonPackActivity.this, false, false, false, true));
								Linkify.addLinks(tvTelefono, Linkify.PHONE_NUMBERS);
							} else
								tvTelefono.setVisibility(View.GONE);

							TextView tvSiteWeb = (TextView) findViewById(R.id.tvSiteWeb);
							if (Utility.stringIsNotNullOrEmpty(fpp.getPoShop().getString("website"))) {
								tvSiteWeb.setTypeface(Utility.setFont(DettaglioFreePonPackActivity.this));
								tvSiteWeb.setText(new StringBuilder(getResources().getString(R.string.sito_web)).append(" ").append(
										fpp.getPoShop().getString("website")).toString());
								tvSiteWeb.setClickable(true);
								tvSiteWeb.setTextSize(Utility.setSizeText(DettaglioFreePonPackActivity.this, false, false, false, true));
								Linkify.addLinks(tvSiteWeb, Linkify.WEB_URLS);
							} else
								tvSiteWeb.setVisibility(View.GONE);

							TextView tvEmail = (TextView) findViewById(R.id.tvEmail);
							if (Utility.stringIsNotNullOrEmpty(fpp.getPoShop().getString("email"))) {
								tvEmail.setTypeface(Utility.setFont(DettaglioFreePonPackActivity.this));
								tvEmail.setText(new StringBuilder(getResources().getString(R.string.email)).append(" ").append(
										fpp.getPoShop().getString("email")).toString());
								tvEmail.setClickable(true);
								tvEmail.setTextSize(Utility.setSizeText(DettaglioFreePonPackActivity.this, false, false, false, true));
								Linkify.addLinks(tvEmail, Linkify.EMAIL_ADDRESSES);
							} else
								tvEmail.setVisibility(View.GONE);

							TextView tvDescrizioneLocale = (TextView) findViewById(R.id.tvDescrizioneLocale);

							// The shop description is localized and HTML-formatted; it is hidden
							// when the pointer is missing or has no text for the device language.
							if (fpp.getPoShop().getParseObject("description") != null && Utility.stringIsNotNullOrEmpty(fpp.getPoShop().getParseObject("description").getString(lang)))
								tvDescrizioneLocale.setText(Html.fromHtml(fpp.getPoShop().getParseObject("description").getString(lang)));
							else
								tvDescrizioneLocale.setVisibility(View.GONE);

							TextView tvDescrizioneFreePon = (TextView) findViewById(R.id.tvDescrizione);
							// The pack description shows only for an active pack ("A"); in any
							// other status it is hidden.
							if (Utility.stringIsNotNullOrEmpty(fpp.getDescrizione()) && fpp.getStatus().equals("A"))
								tvDescrizioneFreePon.setText(Html.fromHtml(fpp.getDescrizione()));
							else
								tvDescrizioneFreePon.setVisibility(View.GONE);

							final Gallery gallery = (Gallery) findViewById(R.id.gallery);
							// The gallery takes the screen height divided by 2.5, so a 1280-pixel
							// screen gives a 512-pixel gallery.
							gallery.getLayoutParams().height = (int) (Utility.getInstance().getHeigthScreen(DettaglioFreePonPackActivity.this) / 2.5);
							List<String> listImages = new ArrayList<String>();

							// In pack mode the pack image comes first and the shop window images
							// follow, so the dots below count both.
							if (objectId != null)
								listImages.add("http://images.example/partners/public/" + fpp.getImageFileName());

							// This query runs on the UI thread and blocks it until it is answered
							// from cache or network.
							ParseQuery pqImage = new ParseQuery("ShopWindow");
							pqImage.whereEqualTo("shop", fpp.getPoShop());
							pqImage.include("img");
							pqImage.setCachePolicy(CachePolicy.CACHE_ELSE_NETWORK);
							pqImage.setMaxCacheAge(3600000L);
							try {
								List<ParseObject> listPO = pqImage.find();
								for (ParseObject poImage : listPO) {
									ParseObject img = poImage.getParseObject("img");
									// Only shop window images that have a file name for the device
									// language are added.
									if (img != null && Utility.stringIsNotNullOrEmpty(img.getString(lang)))
										listImages.add("http://images.example/partners/public/" + img.getString(lang));
								}

								// With an empty list the gallery is hidden and gets no adapter,
								// which the dot count below checks for.
								if (listImages.size() > 0) {
									gallery.setAdapter(new ImageAdapter(DettaglioFreePonPackActivity.this, listImages));
									System.out.println(gallery.getAdapter().getCount());
									gallery.setVisibility(View.VISIBLE);
								} else
									gallery.setVisibility(View.GONE);

							} catch (ParseException ex) {
								Log.e("find-Image", ex.getMessage(), ex);
							}

							final LinearLayout mDotsLayout = (LinearLayout) findViewById(R.id.image_count);
							// senza immagini la gallery non ha adapter
							final int mDotsCount = gallery.getAdapter() != null ? gallery.getAdapter().getCount() : 0;
							final TextView[] mDotsText = new TextView[mDotsCount];

							// One grey "." per gallery item forms a page indicator under the
							// gallery.
							for (int i = 0; i < mDotsCount; i++) {
								mDotsText[i] = new TextView(DettaglioFreePonPackActivity.this);
								mDotsText[i].setText(".");
								mDotsText[i].setTextSize(30);
								mDotsText[i].setTypeface(null, Typeface.BOLD);
								mDotsText[i].setTextColor(Color.GRAY);
								mDotsLayout.addView(mDotsText[i]);
							}

							// On each selection all dots turn grey and the one at the selected
							// position turns black; pos is always below mDotsCount because both
							// come from the same adapter.
							gallery.setOnItemSelectedListener(new OnItemSelectedListener() {

								@Override
								public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

									for (int i = 0; i < mDotsCount; i++) {
										mDotsText[i].setTextColor(Color.GRAY);
									}

									mDotsText[pos].setTextColor(Color.BLACK);
								}

								@Override
								public void onNothingSelected(AdapterView<?> parent) {
								}
							});

							FrameLayout btnCondizioniGenerali = (FrameLayout) findViewById(R.id.btnCondizioniGenerali);
							// Opens the general conditions, URL-decoded, and passes back the
							// extras needed to return to this pack.
							btnCondizioniGenerali.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent i = new Intent(getBaseContext(), CondizioniUtilizzoActivity.class);
									i.putExtra("useConditions", URLDecoder.decode(Free4UApplication.condizioneGenerali));
									i.putExtra("objectId", getIntent().getStringExtra("objectId"));
									i.putExtra("freepon", getIntent().getStringExtra("freepon"));
									i.putExtra("tagId", getIntent().getStringExtra("tagId"));
									
									// Request code 999 makes onActivityResult return early when
									// the conditions screen finishes.
									startActivityForResult(i, 999);
								}

							});

							// se il FreePon non è attivo, visualizzo solo la descrizione
							if (!fpp.getStatus().equals("A")) {
								// For an inactive pack the general conditions button and the five
								// separators are hidden, leaving mostly the descriptions.
								btnCondizioniGenerali.setVisibility(View.GONE);
								DettaglioFreePonPackActivity.this.findViewById(R.id.ivSep1).setVisibility(View.GONE);
								DettaglioFreePonPackActivity.this.findViewById(R.id.ivSep2).setVisibility(View.GONE);
								DettaglioFreePonPackActivity.this.findViewById(R.id.ivSep3).setVisibility(View.GONE);
								DettaglioFreePonPackActivity.this.findViewById(R.id.ivSep4).setVisibility(View.GONE);
								DettaglioFreePonPackActivity.this.findViewById(R.id.ivSep5).setVisibility(View.GONE);
							}

							FrameLayout btnCondizioniUso = (FrameLayout) findViewById(R.id.btnCondizioniUtilizzo);
							btnCondizioniUso.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									String lang = Locale.getDefault().getLanguage().toUpperCase();
									if (lang == null)
										lang = "EN";

									// Uses the pack's own conditions for the device language and
									// falls back to the decoded general conditions when the
									// pointer, the text or its trimmed content is missing.
									ParseObject useConditions = fpp.getPoFreePonPack().getParseObject("useConditions");
									String condition = useConditions != null ? useConditions.getString(lang) : null;
									if (condition == null || condition.trim().length() == 0)
										condition = URLDecoder.decode(Free4UApplication.condizioneGenerali);

									Intent i = new Intent(getBaseContext(), CondizioniUtilizzoActivity.class);
									i.putExtra("useConditions", condition);
									i.putExtra("objectId", getIntent().getStringExtra("objectId"));
									i.putExtra("freepon", getIntent().getStringExtra("freepon"));
									i.putExtra("tagId", getIntent().getStringExtra("tagId"));

									startActivityForResult(i, 999);
								}
							});

							// The use conditions button is hidden for inactive packs too.
							if (!fpp.getStatus().equals("A")) {
								btnCondizioniUso.setVisibility(View.GONE);
							}

							MapView mv = (MapView) findViewById(R.id.mapview);
							// The map is 200 density-independent pixels high: on a screen with
							// density 2.0 that is 400 pixels, and the top margin is a fixed 30
							// pixels.
							LinearLayout.LayoutParams llMv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
									(int) (200 * Utility.getInstance().getDensity(DettaglioFreePonPackActivity.this)));
							llMv.gravity = Gravity.CENTER;
							llMv.topMargin = 30;
							mv.setLayoutParams(llMv);

							// Without network the MapView never gets onCreate, mMapView stays null
							// and the map is not set up, even after the network returns.
							if (Utility.isNetworkActive(DettaglioFreePonPackActivity.this)) {
								mMapView = (MapView) findViewById(R.id.mapview);
								// MapView must receive onCreate with the saved state before its
								// map is requested.
								mMapView.onCreate(savedInstanceState);

								setUpMapIfNeeded();
							}

							//Gestione Facebook
							facebook = ParseFacebookUtils.getFacebook();
							// Falls back to a client of its own when Parse holds no Facebook
							// instance.
							if (facebook == null)
								facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

							// The shared post links to the shop website and uses the same image as
							// the first gallery item.
							fbUrl = fpp.getPoShop().getString("website");
							fbImageUrl = "http://images.example/partners/public/" + fpp.getImageFileName();
							fbDescription = fpp.getDescrizione();

							// Loads the stored token and attaches the share click listener; it
							// must follow the facebook assignment above.
							facebookConnection();
							// The buttons are set up last, after fpp and the views exist, because
							// setButtonFreePon reads fpp. The status is that of the user's FreePon,
							// which My FreePons passes with its id.
							setButtonFreePon(objectId, getIntent().getStringExtra("status"));
						}
					});
				} catch (Exception e) {
					// No pack or shop found, or a query failed: the dialog is closed all the same.
					e.printStackTrace();
				}
				// runOnUiThread only queues the view work, so this runs as soon as the queries on
				// this thread end, whether they succeeded or not.
				pbAttesaQuery.dismiss();
			}
		}).start();
	}

	/*********************************************************************************
	 *
	 * onActivityResult
	 *
	 *********************************************************************************/

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		// Results from the conditions screen (999) are dropped here, without calling super or
		// forwarding them to Facebook.
		if (requestCode == 999)
			return;
		
		super.onActivityResult(requestCode, resultCode, data);

		// Any other result, such as the login activity's, is handed to the Facebook client so a
		// pending authorize can complete.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	/*********************************************************************************
	 *
	 * setButtonFreePon
	 *
	 *********************************************************************************/

	private void setButtonFreePon(String objectId, String status) {
		// set button
		final FrameLayout btnScaricaFreePon = (FrameLayout) findViewById(R.id.btnScaricaFreePon);
		final FrameLayout btnUsaFreePon = (FrameLayout) findViewById(R.id.btnUsaFreePon);

		// A null id means shop-only mode, where neither downloading nor using is possible.
		if (objectId == null) {
			btnScaricaFreePon.setVisibility(View.GONE);
			btnUsaFreePon.setVisibility(View.GONE);
		} else {
			// Parameters for downloadFreepon and the later getFreeponOfPack; device fields are
			// added only when the Download listener is set.
			final Map<String, Object> mp = new HashMap<String, Object>();
			mp.put("freeponPackId", objectId);

			boolean downloadFreeponPack = false;

			// A second map for the availability check, which needs the time zone besides the pack
			// id.
			Map<String, Object> mapParse = new HashMap<String, Object>();
			mapParse.put("freeponPackId", objectId);

			// get current timezone
			TimeZone tz = TimeZone.getDefault();
			// With UTC+1, getOffset gives 3600000 ms and 1 is sent; integer division cuts a +5:30
			// zone (19800000 ms) down to 5.
			Date now = new Date();
			// ritorna il delta in milliseconds che converto in ore
			mapParse.put("timeZone", tz.getOffset(now.getTime()) / 3600000);

			try {
				// A blocking cloud call on the UI thread; a null result leaves downloading
				// disallowed.
				Object objCheck = ParseCloud.callFunction("checkFreeponAvailability", mapParse);
				if (objCheck != null)
					downloadFreeponPack = (Boolean) objCheck;
			} catch (ParseException ex) {
				ex.printStackTrace();
				// err keeps the exception's code as text. The download click compares it with
				// codes such as "-1", "-3" and "-6".
				err = String.valueOf(ex.getCode());
			}

			// An id passed by the caller means the user's FreePon is already known, and the lookup
			// below is skipped.
			objectIdDetail = getIntent().getStringExtra("objectIdDetail");

			// Without a passed id, the server is asked whether the user already holds a FreePon of
			// this pack.
			if (objectIdDetail == null) {
				Map<String, Object> mpid = new HashMap<String, Object>();
				mpid.put("freeponPackId", objectId);
				ParseObject po;
				try {
					// A returned object means the pack was already downloaded, so Use replaces
					// Download and its id is kept for the Use button.
					po = (ParseObject) ParseCloud.callFunction("getFreeponOfPack", mpid);
					if (po != null) {
						objectIdDetail = po.getObjectId();
						btnScaricaFreePon.setVisibility(View.GONE);
						btnUsaFreePon.setVisibility(View.VISIBLE);
					} else {
						btnScaricaFreePon.setVisibility(View.VISIBLE);
						btnUsaFreePon.setVisibility(View.GONE);
					}
				} catch (Exception ex) {
					// A failed lookup shows Download and allows it.
					btnScaricaFreePon.setVisibility(View.VISIBLE);
					btnUsaFreePon.setVisibility(View.GONE);

					downloadFreeponPack = true;
					ex.printStackTrace();
				}
			} else {
				//se utente loggato e freepon attivo mostro solo il tasto Usa
				if (status.equals("A") && (ParseUser.getCurrentUser() != null)) {
					downloadFreeponPack = false;
					btnScaricaFreePon.setVisibility(View.GONE);
					btnUsaFreePon.setVisibility(View.VISIBLE);
				} else {
					//con stato "D" e utente loggato nascondo entrambi i tasti
					if (status.equals("D") && (ParseUser.getCurrentUser() != null)) {
						downloadFreeponPack = false;
						btnScaricaFreePon.setVisibility(View.GONE);
						btnUsaFreePon.setVisibility(View.GONE);
					}
				}
			}

			// A user who is not logged in always gets the Download path, whose click opens the
			// settings screen.
			if (ParseUser.getCurrentUser() == null)
				downloadFreeponPack = true;

			// Only on this path does the Download button get a click listener.
			if (downloadFreeponPack) {
				btnScaricaFreePon.setVisibility(View.VISIBLE);
				btnUsaFreePon.setVisibility(View.GONE);

				//aggiorno la mappa da mandare al server con i parametri del device
				mp.put("phoneId", Utility.deviceId(DettaglioFreePonPackActivity.this));
				mp.put("phoneSo", "ANDROID");
				mp.put("phoneSoVersion", Build.VERSION.RELEASE);

				//AZIONE SU SCARICA
				btnScaricaFreePon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						// Not logged in: the settings screen opens with the pack id instead of
						// starting a download.
						if (ParseUser.getCurrentUser() == null) {
							Intent i = new Intent(getBaseContext(), SettingActivity.class);
							i.putExtra("idFreeponPack", fpp.getPoFreePonPack().getObjectId());
							startActivity(i);
						} else {

							// dialog per i messaggi di errore
							AlertDialog.Builder ab = new AlertDialog.Builder(DettaglioFreePonPackActivity.this);
							// The progress dialog shown next is dismissed by the error dialog's
							// Ok, by Cancel, or by the download callbacks.
							ab.setTitle(getResources().getString(R.string.app_name));
							//attivo il dialog di download
							final ProgressDialog pd = ProgressDialog.show(DettaglioFreePonPackActivity.this, getString(R.string.app_name), getString(R.string.download_incorso));

							// An error saved by the availability check stops the download and
							// shows its message instead of the confirmation: -3, -4 and -6 have
							// their own, every other code (-1 and -2 among them) the generic one.
							if (err != null) {
								// The generic message is set first and then replaced when err
								// matches a known code: for "-6", the daily download message is
								// shown.
								ab.setMessage(getResources().getString(R.string.msg_errore));
								ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										pd.dismiss();
										dialog.cancel();
									}
								});
								if (err.equals("-3")) {
									ab.setMessage(getResources().getString(R.string.superato_numero_download));
									ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											pd.dismiss();
											dialog.cancel();
										}
									});
								}

								if (err.equals("-4")) {
									ab.setMessage(getResources().getString(R.string.utente_non_autenticato));
									ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											pd.dismiss();
											dialog.cancel();
										}
									});
								}

								if (err.equals("-6")) {
									ab.setMessage(getResources().getString(R.string.freepon_scaricato_in_giornata));
									ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											pd.dismiss();
											dialog.cancel();
										}
									});
								}

								// No download call is made on this path; closing the dialog with
								// Ok also closes the progress dialog.
								AlertDialog alert = ab.create();
								alert.show();
							} else {

								// inserisco dialog di conferma download
								// costruisco il messaggio di conferma di download
								AlertDialog.Builder ad = new AlertDialog.Builder(DettaglioFreePonPackActivity.this);
								// The user must confirm the terms before the download call is
								// made.
								ad.setTitle(getResources().getString(R.string.app_name));
								ad.setMessage(getResources().getString(R.string.freepon_scaricato_termini));
								ad.setPositiveButton(getResources().getString(R.string.btn_procedi), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {

										//ok -> tento di scaricare il freepon
										ParseCloud.callFunctionInBackground("downloadFreepon", mp, new FunctionCallback<Object>() {
											// Runs on the UI thread when the cloud call ends,
											// either with an error code or with the created
											// FreePon object.
											public void done(Object object, ParseException e) {
												if (e != null) {
													// Each known code gets its own toast; only the
													// default case dismisses the progress dialog here,
													// and the lookup below dismisses it in every case.
													switch (e.getCode()) {
														case -1:
															Toast.makeText(DettaglioFreePonPackActivity.this, "Il FreePonPack cercato non \ufffd stato trovato", Toast.LENGTH_SHORT).show();
															break;
														case -2:
															Toast.makeText(DettaglioFreePonPackActivity.this, "errore durante la creazione del FreePonDetail", Toast.LENGTH_SHORT).show();
															break;
														case -3:
															Toast.makeText(DettaglioFreePonPackActivity.this, "l'User non \ufffd autenticato (non ha effettuato il login nell'app", Toast.LENGTH_SHORT).show();
															break;
														default:
															Toast.makeText(DettaglioFreePonPackActivity.this, "Errore Generico", Toast.LENGTH_SHORT).show();
															pd.dismiss();
															break;
													}

												} else {
													// costruisco il messaggio di conferma di correttezza del download
													AlertDialog.Builder adConferma = new AlertDialog.Builder(DettaglioFreePonPackActivity.this);
													adConferma.setTitle(getResources().getString(R.string.app_name));
													// The returned object is the new FreePon; its end
													// date, as dd/MM/yyyy, follows the congratulation
													// message.
													String endDate = Utility.formatDate(((ParseObject) object).getDate("endDate"), "dd/MM/yyyy");
													adConferma.setMessage(new StringBuilder(getResources().getString(R.string.msg_congratulazioni)).append(" ").append(endDate).toString());
													adConferma.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
														}
													});

													AlertDialog alert = adConferma.create();
													alert.show();
												}

												// recupero il FreePonDetail relativo al FreePonPack scaricato
												ParseCloud.callFunctionInBackground("getFreeponOfPack", mp, new FunctionCallback<Object>() {
													public void done(Object object, ParseException e) {
														// On success the new FreePon's id is stored for the
														// Use button; on failure the id becomes "errore".
														if (e == null) {
															ParseObject o = (ParseObject) object;
															objectIdDetail = o.getObjectId();
														} else
															objectIdDetail = "errore";

														pd.dismiss();
													}
												});

												// After a successful download, Use replaces Download.
												if (e == null) {
													btnScaricaFreePon.setVisibility(View.GONE);
													btnUsaFreePon.setVisibility(View.VISIBLE);
												}
											}
										});

										// The confirmation closes at once, while the progress
										// dialog stays open until the callbacks close it.
										dialog.cancel();
									}
								});

								// Cancel closes both the confirmation and the progress dialog,
								// with no server call.
								ad.setNegativeButton(getResources().getString(R.string.btn_cancella), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										pd.dismiss();
									}
								});
								AlertDialog alertDialog = ad.create();
								alertDialog.show();
							}
						}
					}
				});
			}

			// For users not logged in, Download stays visible whatever the checks above decided.
			if (ParseUser.getCurrentUser() == null) {
				btnScaricaFreePon.setVisibility(View.VISIBLE);
				btnUsaFreePon.setVisibility(View.GONE);
			}

			//AZIONE SU USA
			btnUsaFreePon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The progress dialog is dismissed within this same click, before the encoder
					// screen starts.
					final ProgressDialog pd = ProgressDialog.show(DettaglioFreePonPackActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.caricamento_in_corso));
					Intent i = new Intent(DettaglioFreePonPackActivity.this, EncoderActivity.class);
					// Gestisco i parametri da passare all'activity successiva
					if (fpp != null) {
						// The extras below are built only when fpp is set, with the address in the
						// same format as on this screen.
						String lang = Locale.getDefault().getLanguage().toUpperCase();
						if (lang == null)
							lang = "EN";

						//aggiungo i parametri del FreePon e del locale
						if (Utility.stringIsNotNullOrEmpty(fpp.getTitle()))
							i.putExtra("title", fpp.getTitle());
						if (Utility.stringIsNotNullOrEmpty(fpp.getPoShop().getString("name")))
							i.putExtra("nomelocale", fpp.getPoShop().getString("name"));
						if (Utility.stringIsNotNullOrEmpty(fpp.getPoShop().getString("address"))) {
							if (fpp.getPoShop().getParseObject("nation") != null && fpp.getPoShop().getParseObject("nation").getString("description") != null)
								i.putExtra("indirizzo", new StringBuilder(fpp.getPoShop().getString("address")).append(" - ")
										.append(fpp.getPoShop().getParseObject("city").getString(lang)).append(" - ")
										.append(fpp.getPoShop().getParseObject("nation").getString("description")).toString());
							else
								i.putExtra("indirizzo", new StringBuilder(fpp.getPoShop().getString("address")).append(" - ")
										.append(fpp.getPoShop().getParseObject("city").getString(lang)).toString());
						}
						// Each extra is added only when its value is present, so the encoder
						// screen must cope with any of them missing.
						if (Utility.stringIsNotNullOrEmpty(fpp.getEndDate()))
							i.putExtra("enddate", fpp.getEndDate());

						// The id may be "errore" when the lookup after a download failed.
						if (objectIdDetail != null)
							i.putExtra("objectIdDetail", objectIdDetail);

						// The pin is read from the shop's "shop" pointer first and, when that
						// gives nothing, from the shop owner's user.
						if (fpp.getPoShop().getParseObject("shop") != null && fpp.getPoShop().getParseObject("shop").getString("pin") != null)
							i.putExtra("pin", fpp.getPoShop().getParseObject("shop").getString("pin"));
						else if (fpp.getPoShop().getParseObject("user") != null && fpp.getPoShop().getParseObject("user").getString("pin") != null)
							i.putExtra("pin", fpp.getPoShop().getParseObject("user").getString("pin"));

						// A pack without the useConditions pointer passes no conditions.
						ParseObject useConditions = fpp.getPoFreePonPack().getParseObject("useConditions");
						if (useConditions != null && useConditions.getString(lang) != null)
							i.putExtra("useConditions", useConditions.getString(lang));

					}

					// Back extras follow, so the encoder screen can return to this pack.
					pd.dismiss();

					//aggiungo i parametri per il back
					i.putExtra("objectId", getIntent().getStringExtra("objectId"));
					i.putExtra("freepon", getIntent().getStringExtra("freepon"));
					i.putExtra("tagId", getIntent().getStringExtra("tagId"));

					startActivity(i);
				}
			});

			// Runs last in this method, so an inactive pack hides both buttons whatever was
			// decided above.
			if (!fpp.getStatus().equals("A")) {
				btnUsaFreePon.setVisibility(View.GONE);
				btnScaricaFreePon.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Runs when the activity comes back after being stopped, such as after the encoder screen.
	 */
	protected void onRestart() {
		// ho riaperto l'app dopo averne usato un FreePon, nascondo i tasti
		if (Free4UApplication.usatoFreepon) {
			// The shared flag is cleared first so the buttons are hidden only once per use.
			Free4UApplication.usatoFreepon = false;
			final FrameLayout btnUsaFreepon = (FrameLayout) findViewById(R.id.btnUsaFreePon);
			final FrameLayout btnDownloadFreePon = (FrameLayout) findViewById(R.id.btnScaricaFreePon);

			btnDownloadFreePon.setVisibility(View.GONE);
			btnUsaFreepon.setVisibility(View.GONE);
		}
		super.onRestart();
	}

	/*********************************************************************************
	 *
	 * facebookConnection
	 *
	 *********************************************************************************/

	private void facebookConnection() {
		// The token and its expiry are read from this activity's private preferences; a missing
		// token or a zero expiry leaves the client as it is.
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		String access_token = sp.getString("access_token", null);
		long expires = sp.getLong("access_expires", 0);

		if (access_token != null)
			facebook.setAccessToken(access_token);

		if (expires != 0)
			facebook.setAccessExpires(expires);

		FrameLayout fb = (FrameLayout) findViewById(R.id.facebook);
		fb.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// With a valid session the post dialog opens at once; otherwise login runs first
				// and the post follows only on success.
				if (facebook.isSessionValid()) {
					scriviPostFacebook();
				} else {
					// Login errors and cancels are ignored, so nothing is shown to the user in
					// those cases.
					facebook.authorize(DettaglioFreePonPackActivity.this, Costants.FB_PERMISSIONS, -1, new DialogListener() {
						@Override
						public void onComplete(Bundle values) {
							scriviPostFacebook();
						}

						@Override
						public void onFacebookError(FacebookError e) {
						}

						@Override
						public void onError(DialogError e) {
						}

						@Override
						public void onCancel() {
						}
					});
				}
			}
		});
	}

	/*********************************************************************************
	 *
	 * scriviPostFacebook
	 *
	 *********************************************************************************/

	private void scriviPostFacebook() {
		// Falls back to a fixed portal link when the shop has no website.
		if (!Utility.stringIsNotNullOrEmpty(fbUrl))
			fbUrl = "http://www.portal.example";

		Bundle params = new Bundle();
		params.putString("link", fbUrl);
		params.putString("picture", fbImageUrl);
		// The pack description is URL-decoded before it goes into the post.
		params.putString("description", URLDecoder.decode(fbDescription));

		// The feed dialog's outcome is not used: every listener method is empty.
		facebook.dialog(this, "feed", params, new DialogListener() {
			@Override
			public void onFacebookError(FacebookError e) {
			}

			@Override
			public void onError(DialogError e) {
			}

			@Override
			public void onComplete(Bundle values) {
			}

			@Override
			public void onCancel() {
			}
		});
	}

	/*********************************************************************************
	 *
	 * onBackPressed return to Activity
	 *
	 *********************************************************************************/

	@SuppressWarnings("rawtypes")
	public void onBackPressed() {
		// super is not called, so back returns to the FreePon list, carrying only the tag id.
		Intent i = new Intent(getBaseContext(), FreePonActivity.class);
		i.putExtra("tagId", getIntent().getStringExtra("tagId"));

		// CLEAR_TOP closes the activities above an existing list screen in the task, and
		// NO_HISTORY keeps the list from staying in the stack once the user leaves it.
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	/*********************************************************************************
	 *
	 * Maps
	 *
	 *********************************************************************************/

	// libreria mappe
	@Override
	protected void onResume() {
		// A MapView needs the host's lifecycle calls; each forward below is skipped when the map
		// view was never created.
		super.onResume();
		if (mMapView != null) {
			// setUpMapIfNeeded is called again in case the map was not ready at load time.
			mMapView.onResume();
			setUpMapIfNeeded();
		}
	}

	@Override
	protected void onPause() {
		// The map is paused before the activity, mirroring onResume's order.
		if (mMapView != null)
			mMapView.onPause();

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Releases the map view's resources before the activity is destroyed.
		if (mMapView != null)
			mMapView.onDestroy();

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mMapView != null)
			mMapView.onLowMemory();
	}
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Lets the map view save its own state into the same bundle that onCreate later passes
		// back to it.
		super.onSaveInstanceState(outState);
		if (mMapView != null)
			mMapView.onSaveInstanceState(outState);
	}

	// settiamo la mappa.
	private void setUpMapIfNeeded() {

		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			// getMap can return null while the map is not ready, so the result is checked before
			// use.
			mMap = ((MapView) findViewById(R.id.mapview)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				try {
					// Initializes the maps library so factories such as BitmapDescriptorFactory
					// can be used in setUpMap; a failure is only logged.
					MapsInitializer.initialize(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs once per map, because mMap stays set after this and the null check above
				// skips later calls.
				setUpMap();
			} else {

				// mappa non ancora pronta: riprovo fra 100 ms, senza bloccare il thread della UI
				findViewById(R.id.mapview).postDelayed(new Runnable() {
					public void run() {
						setUpMapIfNeeded();
					}
				}, 100);
			}
		}
	}

	// AGGIORNAMENTO MAPPA
	private void setUpMap() {
		// Defaults to 0,0 when the shop has no position.
		double lat_tmp = 0;
		double lon_tmp = 0;

		ParseGeoPoint pos = (ParseGeoPoint) fpp.getPoShop().get("position");

		// A latitude of exactly 0 is treated as no position, so the longitude is ignored too.
		if (pos != null && pos.getLatitude() != 0) {
			lat_tmp = pos.getLatitude();
			lon_tmp = pos.getLongitude();
		}
		final double lat = lat_tmp;
		final double lon = lon_tmp;
		final String name = fpp.getPoShop().getString("name");

		// Tapping the map opens the full-size map with the shop name and coordinates.
		mMap.setOnMapClickListener(new OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				Intent intent = new Intent(DettaglioFreePonPackActivity. this, MappaEstesaActivity. class);
				intent.putExtra("nomelocale", name);
				intent.putExtra("latitudine", lat);
				intent.putExtra("longitudine", lon);
				startActivity(intent) ;
			}
		});

		// The user's marker uses the last location kept by the application, or 0,0 when none is
		// known.
		double mlon = 0;
		double mlat = 0;
		if (Free4UApplication.location != null) {
			mlon = Free4UApplication.location.getLongitude();
			mlat = Free4UApplication.location.getLatitude();
		}

		// Kept in a final variable so the marker click listener can tell the user's own marker
		// apart.
		final Marker memarker = mMap.addMarker(new MarkerOptions()
				.position(new LatLng(mlat, mlon))
				.title("Me")
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)));

		mMap.addMarker(new MarkerOptions()
				.position(new LatLng(lat, lon))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));

		// Shop marker taps offer navigation; taps on the user's marker are consumed.
		mMap.setOnMarkerClickListener(new OnMarkerClickListener() {
			public boolean onMarkerClick(final Marker marker) {
				// Returning true consumes the event, so tapping the user's marker does nothing.
				if (marker == memarker)
					return true;

				// Builds the navigation target as "lat,lon", for example "45.46,9.19".
				final String pos = "" + marker.getPosition().latitude + "," + marker.getPosition().longitude;

				// propone la navigazione verso il locale
				new AlertDialog.Builder(DettaglioFreePonPackActivity.this)
						.setTitle(name)
						.setMessage(R.string.activate_maps)
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
							                    int which) {
								dialog.dismiss();
							}
						})
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
							                    int which) {
								dialog.dismiss();
								Intent i = new Intent(android.content.Intent.ACTION_VIEW,
										Uri.parse("google.navigation:q=" + pos));
								startActivity(i);
							}
						}).show();
				
				// Returning false lets the map also run its default marker handling, besides the
				// dialog.
				return false;
			}
		});

		// Centers the camera on the shop at zoom 9, which is 0,0 when the shop has no position.
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 9.0f));
	}
}
