/*
 * Shows offer packs from shops near a centre point as a distance-sorted list and as map markers,
 * and opens a detail screen for a picked pack. The centre point comes from the shared
 * Free4UApplication.latSearch/longSearch when either is non-zero, otherwise from
 * Free4UApplication.location. A typed address is geocoded, and the picked result is written into
 * those shared fields before a fresh instance of this activity starts. caricaElencoFreepon runs an
 * asynchronous Parse query whose callback fills lista and then calls caricaLista. A list click
 * asks a cloud function about availability before opening DettaglioFreePonPackActivity.
 */
package com.welmevo.free4u.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmevo.free4u.Free4UApplication;
import com.welmevo.free4u.R;
import com.welmevo.free4u.Utility;
import com.welmevo.free4u.components.ListSearchAdapter;
import com.welmevo.free4u.components.VicinoAMeAdapter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class VicinoaMeActivity extends FragmentActivity {	
	private MapView mMapView;
	private GoogleMap mMap;
	ListView lvVicinoAMe;
	/**
	 * Filled only by the find callback, with packs that have a description and positive
	 * availability; sorted and bound in caricaLista.
	 */
	List<Map<String,Object>> lista = null;
	/**
	 * Centre point; stays null when neither a search point nor a device location exists, and then
	 * no radius filter is applied and no distances are computed.
	 */
	private ParseGeoPoint pgp;
	private Boolean downloadFreeponPack;
	private ProgressDialog progress;
	private EditText etRicerca;
	private Dialog d;
	private ProgressDialog pd;
	private List<Address> address;
	private List<Map<String,Object>> listAddress;
	private Map<String,Object> mapAddress;
	private ListView lvCercaDialog;
	/**
	 * Shared by the list click and the cloud callback, which reads it later, so it holds the
	 * intent for the most recently clicked item.
	 */
	private Intent i;
	double myLat;
	double myLong;
	/**
	 * Reused for every click; both keys are overwritten before each cloud call.
	 */
	private Map<String,Object> mapParse = new  HashMap<String,Object>();
 	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vicino_a_me);
        
        // Only requests a collection before the map is built; the VM may ignore it.
        System.gc();
        
        Utility.SetTabBar(this, 1);
		
        Button btnPosizione = (Button) findViewById(R.id.btnPosizione);
		btnPosizione.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Zeroing both coordinates makes the new instance fall back to the device
				// location, because 0,0 counts as no search point.
				Free4UApplication.latSearch =0;
				Free4UApplication.longSearch =0;
	        	
	        	Intent i = new Intent(getBaseContext(), VicinoaMeActivity.class);
	        	startActivity(i);
			}
		});
		
		etRicerca = (EditText) findViewById(R.id.edText);
		etRicerca.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				// Only the keyboard's search action geocodes; other actions return false so the
				// default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					/**
					 * Effettuo la chiamata sono se la rete è attiva...
					 */
					if (Utility.isNetworkActive(getBaseContext())) {
						getAddress();
					} else {
						//informazione di connessione assente...
						Toast.makeText(getBaseContext(), getResources().getString(R.string.connessione_server), Toast.LENGTH_SHORT).show();
					}
					// The keyboard is hidden whether or not the network was available, and true
					// consumes the action.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etRicerca.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});
		
		etRicerca.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Focus is re-enabled on touch; returning false lets the EditText still handle the
				// touch itself.
				etRicerca.setFocusable(true);
				etRicerca.setFocusableInTouchMode(true); 
				return false;
			}
		});
		
        mMapView = (MapView) findViewById(R.id.mapviewVicinoaMe);
		// MapView needs every lifecycle call forwarded, starting with onCreate; the matching calls
		// are in the overrides below.
		mMapView.onCreate(savedInstanceState);
		Utility.SetMap(this);
        
        // Created before the query starts so the callback has a list to add to.
        lvVicinoAMe = (ListView)findViewById(R.id.lvFreePonVicinoAMe); 
        lista = new ArrayList<Map<String,Object>>();
        
        //Load from parse a FreePonPack list
        caricaElencoFreepon();
        
        //Lis of available freepon
    	lvVicinoAMe.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				// The item is one of the maps built in caricaElencoFreepon; objectId, enddate, pin
				// and freepon are dereferenced with toString, so they must be present.
				Map<String,Object> item = (Map<String, Object>) av.getAdapter().getItem(position);
								
				i = new Intent(getBaseContext(), DettaglioFreePonPackActivity.class);
				
				String titolo = (String) item.get("title");
				String imag = (String) item.get("filename");
				String msgDisponibilita = (String) item.get("disponibilitaFreePon");
				
				ParseGeoPoint pos = (ParseGeoPoint) item.get("gps");
				
				i.putExtra("objectId", item.get("objectId").toString());
				i.putExtra("disponibilitaFreePon", msgDisponibilita);
				i.putExtra("title", titolo);
				i.putExtra("img", imag);
				i.putExtra("enddate", item.get("enddate").toString());
				i.putExtra("pin", item.get("pin").toString());
				i.putExtra("descriptionShop", (String) item.get("descriptionShop"));
				
				// The shop object is put on the shared Free4UApplication.sw before the detail
				// screen opens.
				Free4UApplication.sw.setObjectIdShop((ParseObject) item.get("objectIdShop"));

				// Coordinates and the distance text are passed only when the shop has a non-zero
				// latitude; otherwise 0 is passed for both coordinates and no distanza extra is
				// added.
				if (pos != null) {
					if (pos.getLatitude() != 0) {
						i.putExtra("latitudine", pos.getLatitude());
						i.putExtra("longitudine", pos.getLongitude());
						i.putExtra("distanza", item.get("position").toString());
					} else {
						i.putExtra("latitudine", 0);
						i.putExtra("longitudine", 0);
					}
				} else {
					i.putExtra("latitudine", 0);
					i.putExtra("longitudine", 0);
				}
				
				String descrizione = (String) item.get("description");
				i.putExtra("description", descrizione);
				i.putExtra("nomelocale", (String) item.get("name"));
				i.putExtra("indirizzo", (String) item.get("address"));
				i.putExtra("website", (String) item.get("website"));
				i.putExtra("email", (String) item.get("email"));
				i.putExtra("citta", (String) item.get("citta"));
				i.putExtra("nazione", (String) item.get("nazione"));
				// useConditions may hold a Spanned from Html.fromHtml, so toString passes the text
				// without markup; absent conditions become an empty string.
				if (item.get("useConditions")!=null) {
					i.putExtra("useConditions", item.get("useConditions").toString());
				} else {
					i.putExtra("useConditions", "");	
				}
				i.putExtra("status", "FreePon");
				i.putExtra("freepon", item.get("freepon").toString());
				
				mapParse.put("freeponPackId", item.get("objectId").toString());			
				
				TimeZone tz = TimeZone.getDefault();
				Date now = new Date();
				
				// Offset in whole hours by integer division: UTC+2 gives 7200000 / 3600000 = 2,
				// while UTC+5:30 gives 19800000 / 3600000 = 5, dropping the half hour.
				int offsetFromUtc = tz.getOffset(now.getTime()) / (60*60*1000);
				mapParse.put("timeZone", offsetFromUtc);
				
				// Stays visible until the cloud callback dismisses it.
				progress=ProgressDialog.show(VicinoaMeActivity.this, getString(R.string.app_name), getString(R.string.caricamento_in_corso));
		        
				// Called from a click listener already on the UI thread, so the runnable runs at
				// once; the cloud call itself is asynchronous.
				runOnUiThread(new Runnable() {		
				     public void run() {	 
						ParseCloud.callFunctionInBackground("checkFreeponAvailability", mapParse, new FunctionCallback<Object>() {
							public void done(Object object, ParseException e) {
								if (e == null) {
									if (object != null) {
										// Only a non-null result dismisses the dialog and opens
										// the detail screen in the success branch.
										downloadFreeponPack = (Boolean) object;									    
										
										i.putExtra("downloadFreeponPack", downloadFreeponPack);
										
										progress.dismiss();
										
										startActivity(i);
									}
								} else {
									// The error code is compared as text; codes -1, -2, -3, -4 and
									// -6 are passed on as the err extra, other codes add none, and
									// the detail screen opens in every error case.
									String err = String.valueOf(e.getCode());
									if (err.equals("-1")) {
										i.putExtra("err", "-1");
										progress.dismiss();
									}
									
									if (err.equals("-2")) {
										i.putExtra("err", "-2");
										progress.dismiss();
									}
									
									if (err.equals("-3")) {
										i.putExtra("err", "-3");
										progress.dismiss();
									}
									
									if (err.equals("-4")) {
										i.putExtra("err", "-4");
										progress.dismiss();
									}
									
									if (err.equals("-6")) {
										i.putExtra("err", "-6");
										progress.dismiss();
									}
									
									// In the error branch the callback's object is forwarded too,
									// whatever value it has.
									downloadFreeponPack = (Boolean) object;
									i.putExtra("downloadFreeponPack", downloadFreeponPack);
									
									progress.dismiss();
									
									startActivity(i);
								}
							}
						});
					}
				});
			}
		});
    }	
    
    /**
     * Open dialog to manually init location of position
     */
    private void getAddress() {
    	// Runs on the UI thread; the Geocoder call below blocks until it returns.
    	pd = ProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.caricamento_in_corso)); 
    	
		Geocoder geocoder = new Geocoder(getBaseContext());
		// Reset so results from an earlier search never carry over if the lookup throws.
		address = null;
		try {
			//search max 20
			address = geocoder.getFromLocationName(etRicerca.getText().toString(), 20);
		} catch (IOException e) {
			
			// On a failed lookup the progress is dismissed and no dialog is built.
			Toast.makeText(this, "Servizio di ricerca non disponibile", Toast.LENGTH_LONG).show();
			
			e.printStackTrace();
			
			pd.dismiss();
			
			return;
		}

		listAddress = new ArrayList<Map<String,Object>>();

		// A null result list gives zero iterations, leaving listAddress empty so no dialog opens.
		for (int i = 0; (address!= null) && (i < address.size()); i++) {	
			mapAddress = new HashMap<String, Object>();

			Address indirizzo = address.get(i);
			String indi = "";

			// getMaxAddressLineIndex() is the index of the last line, so it is included
			for (int j = 0; j <= indirizzo.getMaxAddressLineIndex(); j++) {
				// Each line gets a trailing separator: "Via Roma 1" and "Milano" build "Via Roma
				// 1, Milano, ".
				indi += indirizzo.getAddressLine(j) + ", ";
			}

			// Drops the final ", ", so the example becomes "Via Roma 1, Milano"; with no address
			// lines indi stays "" and is stored as is.
			mapAddress.put("indirizzo", indi.length() >= 2 ? indi.substring(0, indi.length() - 2) : indi);

			mapAddress.put("latitudine", indirizzo.getLatitude());
			mapAddress.put("longitudine", indirizzo.getLongitude());

			listAddress.add(mapAddress);
		}

		// No dialog opens when there are no results; only the progress is dismissed.
		if (listAddress.size() > 0) {
			d = new Dialog(this);
			d.setContentView(R.layout.search_dialog);
			d.setTitle(getResources().getString(R.string.elenco_strada));

			lvCercaDialog = (ListView) d.findViewById(R.id.lvCercaDialog);
			// The adapter shows the "indirizzo" key of each map in tvAddress.
			ListSearchAdapter sa = new ListSearchAdapter(getBaseContext(), listAddress,
					R.layout.row_address, new String[] { "indirizzo"}, new int[] { R.id.tvAddress }, this);

			lvCercaDialog.setAdapter(sa);

			d.show();
		}

		pd.dismiss();

		// Being a field, the list view stays non-null after the first dialog, so later searches
		// also reach this block and set the listener again.
		if (lvCercaDialog != null) {
			lvCercaDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> av, View v, int position, long id) {
					// latitudine and longitudine were stored as autoboxed doubles above, so the
					// Double casts match.
					Map<?, ?> item = (Map<?, ?>) av.getAdapter().getItem(position);

					Intent i = new Intent(getBaseContext(), VicinoaMeActivity.class);

					double latitudine = (Double) item.get("latitudine");
					double longitudine = (Double) item.get("longitudine");

					// The new instance reads these shared fields in caricaElencoFreepon to centre
					// the map and filter shops by radius.
					Free4UApplication.latSearch = latitudine;
					Free4UApplication.longSearch = longitudine;				

					d.dismiss();

					startActivity(i);
				}
			});
		}
	}	 

    /**
     * An empty list leaves the ListView without a new adapter.
     */
    private void caricaLista()  {	         
        if (lista.size() > 0) {
        	Collections.sort(lista, new Comparator<Map<String,Object>>() {
     		@Override
                public int compare(Map<String,Object> o1, Map<String,Object> o2)
                {
	   		if (o1!= null && o2!= null)
	   		{
	   	    	   // A missing dist counts as 0, so entries without a centre point sort first;
	   	    	   // Collections.sort is stable, so equal distances keep query order.
	   	    	   double e1 = ((o1.get("dist") != null ? (Double) o1.get("dist") : 0));
	   	    	   double e2 = ((o2.get("dist") != null ? (Double) o2.get("dist") : 0));
	   		   return Double.compare(e1, e2);
	   		}
	   		return 0;
                }
               });
        	
        	// The adapter receives the list itself, so it shows the sorted order just produced.
        	VicinoAMeAdapter fpa = new VicinoAMeAdapter(getApplicationContext(), R.layout.vicino_a_me, lista, this);
        	lvVicinoAMe.setAdapter(fpa);
        }
	}
    
	private void caricaElencoFreepon() {
		 ParseQuery<ParseObject> queryFreePonPack = ParseQuery.getQuery("FreePonPack");
		 // Keeps packs with status flag "A" whose start date is on or before, and end date on or
		 // after, the device date.
		 queryFreePonPack.whereEqualTo("statusFlag", "A");
		 queryFreePonPack.whereLessThanOrEqualTo("startDate", Utility.getDateDevice());
		 queryFreePonPack.whereGreaterThanOrEqualTo("endDate", Utility.getDateDevice());
		 // include fetches the pointed objects in the same response, so getParseObject below
		 // returns objects with their fields loaded.
		 queryFreePonPack.include("description");
		 queryFreePonPack.include("title");
		 queryFreePonPack.include("imageFileName");		 
		 queryFreePonPack.include("shop");
		 queryFreePonPack.include("shop.user");
		 queryFreePonPack.include("shop.city");
		 queryFreePonPack.include("shop.nation");
		 queryFreePonPack.include("shop.description");
		 queryFreePonPack.include("useConditions");
		 
		 ParseQuery queryShop = ParseQuery.getQuery("Shops");

		 // Either non-zero coordinate marks a search point; a point at exactly 0,0 cannot be
		 // searched.
		 if (Free4UApplication.latSearch != 0 || Free4UApplication.longSearch != 0) {
			 pgp = new ParseGeoPoint(Free4UApplication.latSearch, Free4UApplication.longSearch);
		 }else {
			if (Free4UApplication.location != null) {
				myLat = Free4UApplication.location.getLatitude();
				myLong = Free4UApplication.location.getLongitude();
				
				pgp = new ParseGeoPoint(myLat, myLong);
			}
		 }	
		 
		 if (pgp != null) {
			 setUpMapIfNeeded(pgp.getLatitude(), pgp.getLongitude(), R.drawable.map_marker);
			 
			 // Only shops within Free4UApplication.distanzakm kilometres of the centre match.
			 queryShop.whereWithinKilometers("position", pgp, Free4UApplication.distanzakm);
		 }
		 
		 // A cached result is used when one exists, so repeated loads may not reflect newer server
		 // data.
		 queryShop.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
		 // A pack matches only if its shopId equals the idShop of a shop found by queryShop; this
		 // is how the radius reaches the packs.
		 queryFreePonPack.whereMatchesKeyInQuery("shopId", "idShop", queryShop);
		 	 
         progress=ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.download_incorso));
        	 
		 queryFreePonPack.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
		 queryFreePonPack.findInBackground(new FindCallback<ParseObject>() {
			// Callback fields reused for every pack; each iteration overwrites them before use.
			private String nomeLocale;
			private String indirizzo;
			private String email;
			private String website;
			private int freePonDisponibile;
			private String distanza;

			public void done(List<ParseObject> elenco, ParseException e) {
				if (e == null) {
					// An empty result shows a notice and returns before caricaLista, so lista
					// stays empty.
					if (elenco.size() == 0){
						new AlertDialog.Builder(VicinoaMeActivity.this).setTitle(R.string.app_name).setIcon(R.drawable.icon)
						.setMessage(R.string.no_freepon).setNeutralButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}}).show();	
						
						progress.dismiss();
						
						return;
					}
														
					for (ParseObject o : elenco) {	
						Map<String,Object> mFreePon = new HashMap<String,Object>();
						
						// Uppercased language code, for example "it" becomes "IT", used as the key
						// into localized objects with "EN" as fallback.
						String lang = Locale.getDefault().getLanguage().toUpperCase();
						
						String objectId = o.getObjectId();
						ParseObject desc = o.getParseObject("description");
						ParseObject title = o.getParseObject("title");
						
						// Available count: total 10, expired 2, downloaded 5 gives 10 + 2 - 5 = 7.
						freePonDisponibile = o.getInt("freePonTotal") + o.getInt("freePonExpired") - o.getInt("freePonDownloaded");
						
						ParseObject imageFilename = o.getParseObject("imageFileName");
						ParseObject shop = o.getParseObject("shop");		
						// shop and its user are dereferenced without checks; city and nation may
						// be null and are checked later.
						ParseObject city = shop.getParseObject("city");
						ParseObject nation = shop.getParseObject("nation");
						ParseObject useConditions = o.getParseObject("useConditions");
						ParseObject user = shop.getParseObject("user");
						
						//Peseto sullo oggetto shop
						mFreePon.put("objectIdShop", shop);
						//Pinss
						mFreePon.put("pin", user.get("pin"));
						
						mFreePon.put("objectId", objectId); //Object Id od FreePonPack					
						
						//Description shop
						ParseObject descriptionShop = shop.getParseObject("description");					
						if (descriptionShop != null) {
							if (descriptionShop.get(lang) != null) {
								mFreePon.put("descriptionShop", descriptionShop.get(lang).toString());
							} else {
								mFreePon.put("descriptionShop", descriptionShop.get("EN").toString());
							}
						}
					
						nomeLocale = shop.getString("name");
						indirizzo= shop.getString("address");
						website= shop.getString("website");
						email= shop.getString("email");
							
						ParseGeoPoint pos = shop.getParseGeoPoint("position");
						
						mFreePon.put("gps", pos);
						
						// Shop markers are added only if the map already exists when results
						// arrive.
						if (mMap!=null) {
							setUpMap(pos.getLatitude(), pos.getLongitude(), nomeLocale, R.drawable.marker);
						}
						
					    double dist = 0;
						if (pgp != null) {
							// The result is treated as kilometres: 0.5 gives "500.0 Mt", 2.5 gives
							// "2.5 Km".
							dist=Utility.formatDistance(pos, pgp);	
						
							mFreePon.put("dist", dist);
	
							if (dist < 1) {
								distanza = String.valueOf(dist * 1000) + " Mt";
							} else {
								distanza = String.valueOf(dist) + " Km";
							}
							
							mFreePon.put("position", distanza);
						} else {
							// Without a centre point no dist key is stored, so the sort treats the
							// pack as distance 0.
							distanza = "0";
							mFreePon.put("position", distanza);
						}
				
						String endDate = Utility.formatDate(o.getDate("endDate"), "dd/MM/yyyy");
						mFreePon.put("enddate", endDate);
						
						if (freePonDisponibile > 0) {
							mFreePon.put("disponibilitaFreePon", String.valueOf(freePonDisponibile));
						}
							
						// Image name from the localized value, else from "EN"; an empty value or
						// missing object gives "noimg".
						if (imageFilename != null) {
							if (imageFilename.get(lang) != null) {
								if (!imageFilename.get(lang).equals("")) {
									mFreePon.put("filename", "http://images.example/partners/public/" + imageFilename.get(lang));
								} else {
									mFreePon.put("filename","noimg"); 
								}
							} else {
								if (!imageFilename.get("EN").equals("")) {
									mFreePon.put("filename", "http://images.example/partners/public/" + imageFilename.get("EN"));
								} else {
									mFreePon.put("filename","noimg"); 
								}
							}	
						}	else {
							mFreePon.put("filename","noimg");
						}
						
						// Packs without a description never reach the list, though their shop
						// markers were already added.
						if (desc != null) {	
							mFreePon.put("name", nomeLocale);
							mFreePon.put("address", indirizzo);
							mFreePon.put("website", website);
							mFreePon.put("email", email);
							
							if (desc.get(lang) != null) {
								mFreePon.put("description",desc.get(lang)); //in lingua
								// The title language follows the description check: if the
								// description has the device language, the title is read in that
								// language too.
								mFreePon.put("title",title.get(lang)); //in lingua
							} else {
								mFreePon.put("description",desc.get("EN")); //inglese
								mFreePon.put("title",title.get("EN")); //inglese
							}							
							
							if (city != null) {
								if (city.get(lang) != null) {
									mFreePon.put("citta",city.get(lang)); //in lingua
								} else {
									mFreePon.put("citta",city.get("EN"));	//inglese
								}
							}
							
							if (nation != null) {
								// Nation uses its description field, not a language key.
								if (nation.get("description") != null) {
									mFreePon.put("nazione",nation.get("description"));
								} else {
									mFreePon.put("nazione","");	
								}
							}
							
							// Localized conditions first, else "EN"; an empty localized value
							// stores nothing, while an empty "EN" value stores "".
							if (useConditions != null) {
								if (useConditions.get(lang) != null) {
									String use = (String) useConditions.get(lang);
								
									if (!use.equals("")) {
										mFreePon.put("useConditions", Html.fromHtml(use));
									}
								} else {
									if (useConditions.get("EN") != null) {
										String use = (String) useConditions.get("EN");
									
										if (!use.equals("")) {
											mFreePon.put("useConditions", Html.fromHtml(use));
										} else {
											mFreePon.put("useConditions","");	
										}
									}
								}
							}
							
							mFreePon.put("freepon","freepon");
							
							//Load to List only freepon available...
							if (freePonDisponibile > 0) {
								lista.add(mFreePon);
							}							
						}
					}  
				}
				
				// Also runs after a query error, binding whatever lista already holds.
				caricaLista();
				
			    progress.dismiss();   	
			}
		 });
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    if (mMapView != null) {
	        mMapView.onResume();
	        
			// The centre is recomputed only when a device location exists, even if a search point
			// is set.
			if (Free4UApplication.location != null) {
				//seard address
		   		if (Free4UApplication.latSearch != 0 || Free4UApplication.longSearch != 0)
		   		{
		   			pgp = new ParseGeoPoint(Free4UApplication.latSearch, Free4UApplication.longSearch);
		   		}else
		   		{
					myLat = Free4UApplication.location.getLatitude();
					myLong = Free4UApplication.location.getLongitude();
					
					pgp = new ParseGeoPoint(myLat, myLong);
		   		}
					
				if (pgp != null) {
					// Once mMap exists this does nothing, so resuming never re-centres the map.
					setUpMapIfNeeded(pgp.getLatitude(), pgp.getLongitude(), R.drawable.map_marker);
				}
	        }
	    }

	}

	@Override
	protected void onPause() {
	    if (mMapView != null) {
	        mMapView.onPause();
	    }
	    
	    super.onPause();
	}

	@Override
	protected void onDestroy() {
	    if (mMapView != null) {    	
	        mMapView.onDestroy();
	    }
	    
	    super.onDestroy();
	}

	@Override
	public void onLowMemory() {
	    super.onLowMemory();
	    if (mMapView != null) {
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
    
    /**
     * getMap can return null until the map is ready; the call re-posts itself every 100 ms on the
     * view until it is non-null, then centres once with the "Me" marker.
     */
    private void setUpMapIfNeeded(double lat, double lon, int marker) {
    	if (mMap == null) {
    		mMap = ((MapView) findViewById(R.id.mapviewVicinoaMe)).getMap();
    		if (mMap != null) {
    			try {
    				// Initialization is needed before BitmapDescriptorFactory and
    				// CameraUpdateFactory are used; a failure is only logged.
    				MapsInitializer.initialize(this);					
    			} catch (Exception e) {
				    e.printStackTrace();
				}

    			//Centro la mappa
    			setUpMap(lat, lon, "Me", marker);
    		} else {
    			// Map not ready yet: retry in 100 ms, without blocking the UI thread
    			findViewById(R.id.mapviewVicinoaMe).postDelayed(new Runnable() {
    				public void run() {
    					setUpMapIfNeeded(lat, lon, marker);
    				}
    			}, 100);
    		}
    	}
    }
    
    /**
     * The map_marker icon marks the centre and moves the camera to zoom 9; any other icon marks a
     * shop and sets the click handling.
     */
    private void setUpMap(double lat, double lon, final String title, final int marker) {
   		MarkerOptions mo = new MarkerOptions().position(new LatLng(lat, lon))
   				.icon(BitmapDescriptorFactory.fromResource(marker))
			   .title(title);

    	// Every marker opens its info window on creation; GoogleMap shows one info window at a
    	// time.
    	mMap.addMarker(mo).showInfoWindow();    	
   		if (marker == R.drawable.map_marker)  {
   			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 9));
   		} else {
    		// One listener serves the whole map and is replaced with the same behaviour for each
    		// shop; it also fires for the centre marker, which the title check skips.
    		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
    			public boolean onMarkerClick(Marker marker) {
    				if (!"Me".equalsIgnoreCase(marker.getTitle())) {
    					// Position as "lat,lon" for the google.navigation URI, for example
    					// "45.46,9.19".
    					final String pos = marker.getPosition().latitude + "," + marker.getPosition().longitude;
    		
    					new AlertDialog.Builder(VicinoaMeActivity.this).setTitle(marker.getTitle())
    					.setMessage(R.string.activate_maps).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    							dialog.dismiss();
    						}}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog, int which) {
    								dialog.dismiss();
    								Intent i = new Intent(android.content.Intent.ACTION_VIEW,
    										Uri.parse("google.navigation:q=" + pos));
    								startActivity(i);
    							}}).show();
    				}
    			// Returning false keeps the default behaviour of moving the camera and showing the
    			// info window.
    			return false;
   			 }
    		});
   		}
    }
    
   	@Override
   	public void onBackPressed () {
   		//Intent Freepon		
		Intent i = new Intent(getBaseContext(), FreePonActivity.class);
		// NO_HISTORY keeps FreePonActivity out of the history once left; CLEAR_TOP finishes
		// activities above an existing instance of it.
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// super is not called, so this activity is not finished by the back key itself.
		startActivity(i);
   	}
}
