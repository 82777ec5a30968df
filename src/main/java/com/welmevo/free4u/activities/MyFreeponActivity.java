/*
 * Loads the signed-in user's freepons from Parse and shows them in a sorted list; tapping one
 * checks availability with a cloud function before opening the detail screen. onCreate runs a
 * FreePonDetail query with nested pointers included, and turns each result into a Map of strings,
 * numbers and Parse objects keyed by names the adapter and freeponSelected read. When the query
 * callback ends, caricaLista sorts the maps and binds them to the ListView. freeponSelected copies
 * one row's map into intent extras and puts the pack id into mapParse for the cloud call. The
 * resulting Boolean goes into both the intent and the downloadFreeponPack field.
 */
package com.welmevo.free4u.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.welmevo.free4u.Free4UApplication;
import com.welmevo.free4u.R;
import com.welmevo.free4u.Utility;
import com.welmevo.free4u.components.MyFreePonAdapter;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MyFreeponActivity extends Activity {

	//*********************************************
	// My ListView Components
	private ListView lvMyFreepon;
	/**
	 * One map per downloaded freepon. It is filled only inside the query callback and read by
	 * caricaLista, so it stays empty until the callback runs.
	 */
	List<Map<String, Object>> listaMyFree = null;
	
	// Progress Dialog
	private ProgressDialog pd;	
	
	private String lang;

	private double myLat; 
	private double myLong;
		
	/**
	 * Parameters for the checkFreeponAvailability cloud call. The same map is also handed to the
	 * adapter, and freeponSelected overwrites its freeponPackId key on each tap.
	 */
	private Map<String, Object> mapParse = new HashMap<String, Object>();
	/**
	 * Holds the last Boolean returned by the availability check. It is null until the first
	 * successful check.
	 */
	private Boolean downloadFreeponPack;
	
	Bitmap img = null;
	ArrayList<String> path_img = null;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		setContentView(R.layout.my_freepon);
		
		// Free memory if possible
		System.gc();
		
		//*********************************************
		// Take ListView
		lvMyFreepon = (ListView) findViewById(R.id.lvMyFreePon);
						
		// Static fields on the application object, shared with other screens, are reset here
		// before the header and tab bar are built.
		Free4UApplication.stato = " ";
		Free4UApplication.header = false;

		// Only a logged-in user gets the list. Otherwise a toast is shown and SettingActivity is
		// started instead.
		if(ParseUser.getCurrentUser() != null){
			
			//*********************************************
			// Header (Free Pon) tab
			Utility.SetHeadertab(this);
			//*********************************************
			// Footer Tab Bar
			Utility.SetTabBar(this,2);
			
			// The query below runs even without a network. In that case myLat and myLong keep
			// their default 0 and only a toast is shown.
			if(Utility.isNetworkActive(this)){ 
				
				if(Free4UApplication.location != null){		
					this.myLat = Free4UApplication.location.getLatitude();
					this.myLong = Free4UApplication.location.getLongitude();
				}else{
					// With no known location, the origin falls back to latitude 0, longitude 0.
					// Distances, however, are computed only when a location exists.
					this.myLat = 0; 
					this.myLong = 0;
				}
			} else {
				Toast.makeText(this, getString(R.string.connessione_server), Toast.LENGTH_LONG).show();
			}
			
			// Uppercased language code, for example "it" becomes "IT". It is used as the key into
			// the localized title, description, city, image and conditions objects, with "EN" as
			// the fallback.
			lang = Locale.getDefault().getLanguage().toUpperCase();
					
			listaMyFree = new ArrayList<Map<String, Object>>();
			path_img = new ArrayList<String>();
		
			//*********************************************
			// Query parse
			ParseQuery<ParseObject> pqMtFreePon = new ParseQuery<ParseObject>("FreePonDetail");
			
			// Condition query
			pqMtFreePon.whereEqualTo("user", ParseUser.getCurrentUser());
		
			// Order query
			pqMtFreePon.orderByAscending("statusFlag");
			
			// Add inner query
			pqMtFreePon.include("freePonPack");
			
			// Including the nested pointers makes their fields readable through getParseObject in
			// the callback without more fetches.
			pqMtFreePon.include("freePonPack.description");
			pqMtFreePon.include("freePonPack.title");
			pqMtFreePon.include("freePonPack.imageFileName");
			pqMtFreePon.include("freePonPack.useConditions");
		
			pqMtFreePon.include("freePonPack.shop");
			pqMtFreePon.include("freePonPack.shop.city");
			pqMtFreePon.include("freePonPack.shop.nation");
							
			// Show the progressdialog while loading
			pd = ProgressDialog.show(this,getString(R.string.app_name), getString(R.string.download_incorso));
			// The cached result is used while it is younger than the max age, otherwise the
			// network is queried. 1000*60*60 ms is one hour.
			pqMtFreePon.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
			pqMtFreePon.setMaxCacheAge(1000*60*60);
			 
			pqMtFreePon.findInBackground(new FindCallback<ParseObject>() {
				// Reassigned to a fresh HashMap for every result object, so no two rows share a
				// map.
				private HashMap<String,Object> mapMyFreepon;
				//@Override
				public void done(List<ParseObject> objects, ParseException e) {
					// On a query error no rows are added, but the Runnable below still runs.
					// caricaLista then does nothing on the empty list, and the progress dialog is
					// dismissed.
					if (e == null) {
						// Iterate
						for (ParseObject o : objects) {
							// Object could return null
							// So a test is needed
							mapMyFreepon = new HashMap<String,Object>();
							
							// Detail rows whose freePonPack pointer is null are skipped and never
							// reach the list.
							ParseObject freePonPack = o.getParseObject("freePonPack");
							if(freePonPack !=null){	
								String objectId = freePonPack.getObjectId();
								
								// Put the objectId "FreePonDetail"
								mapMyFreepon.put("objectIdDetail", o.getObjectId());

								// Put the objectId "FreepponPack"
								mapMyFreepon.put("objectId", objectId);
								
								// Put the disponibilita'
								int freePonDisponibile = freePonPack.getInt("freePonTotal") - freePonPack.getInt("freePonSpent");

								// Raw remaining count, total minus spent. The block below replaces
								// it with a value clamped at 0, e.g. total 10 and spent 12 give
								// -2, which is stored as 0.
								mapMyFreepon.put("disponibilitaFreePon", freePonDisponibile);
								
								ParseObject useConditions = freePonPack.getParseObject("useConditions");
			
								ParseObject shop = freePonPack.getParseObject("shop");
								
								ParseObject description = freePonPack.getParseObject("description");
								
								mapMyFreepon.put("objectIdShop", shop);
								
								if(freePonDisponibile>0){
									mapMyFreepon.put("disponibilitaFreePon", freePonDisponibile);
								} else{
									
									mapMyFreepon.put("disponibilitaFreePon",0);
								}
	
					     		
								// Put the description "FreepponPack" based on lang
								if(description.get(lang)!=null){
									mapMyFreepon.put("description", description.get(lang));
								}else{
									mapMyFreepon.put("description", description.get("EN"));
								}
						
								ParseObject title = freePonPack.getParseObject("title");
								if(title.get(lang) !=null){
									mapMyFreepon.put("title", title.get(lang));
								}else{
									mapMyFreepon.put("title", title.get("EN"));
								}
																			
								// Inner shop data
								String localName = shop.getString("name"); 
								mapMyFreepon.put("nomelocale", localName);
								
								mapMyFreepon.put("indirizzo", shop.getString("address"));
								mapMyFreepon.put("website", shop.getString("website"));
								mapMyFreepon.put("email", shop.getString("email"));
								mapMyFreepon.put("phone", shop.getString("phone"));

								double dist;
								String distanza;

								if(Free4UApplication.location != null){
									ParseGeoPoint pos = shop.getParseGeoPoint("position");
									mapMyFreepon.put("gps", pos);
									ParseGeoPoint origine=new ParseGeoPoint(myLat,myLong);
										
									dist =  Utility.formatDistance(pos,origine);
									mapMyFreepon.put("dist", dist);
									// Distances below 1 are scaled by 1000 and labelled "Mt",
									// others keep "Km": 0.5 gives "500.0 Mt" and 2.5 gives "2.5
									// Km". The text goes under "position", which freeponSelected
									// passes on as the distanza extra.
									if(dist<1){
										distanza = dist*1000+" Mt";	
									} else {
										distanza = dist+" Km";
									}
									mapMyFreepon.put("position", distanza);
								}
								// Status
								mapMyFreepon.put("status",o.getString("statusFlag"));

								// downloadeddate stays a Date, while enddate is stored as text in
								// dd/MM/yyyy HH:mm form, which is how it reaches the detail
								// intent.
								mapMyFreepon.put("downloadeddate",o.getDate("downloadedDate"));
								String endDate = Utility.formatDate(o.getDate("endDate"),"dd/MM/yyyy HH:mm");
								mapMyFreepon.put("enddate",endDate);

								// Inner city data
								ParseObject city = shop.getParseObject("city");
								// City name in the device language when present, else the English
								// entry.
								mapMyFreepon.put("citta",city.get(lang)!=null ? city.get(lang) : city.get("EN"));
								ParseObject nation = shop.getParseObject("nation");
								if(nation!=null){
									mapMyFreepon.put("nazione", nation.getString("description"));
								}

								// This block recomputes the same distance and stores the label
								// under "distanza". Without a location, "position" is set to the
								// Integer 0 instead of a label.
								if(Free4UApplication.location != null){
									ParseGeoPoint pos = shop.getParseGeoPoint("position");
									mapMyFreepon.put("gps", pos);
									ParseGeoPoint origine=new ParseGeoPoint(myLat,myLong);
									
									dist =  Utility.formatDistance(pos,origine);
									mapMyFreepon.put("dist", dist);
									if(dist<1){
										distanza = dist*1000+" Mt";	
									} else {
										distanza = dist+" Km";
									}
									mapMyFreepon.put("distanza", distanza);
								}else{
									mapMyFreepon.put("position", 0);
								}
								
								ParseObject imageFilename = freePonPack.getParseObject("imageFileName");
							
								// The image URL is the public base path plus the file name for the
								// device language, or for "EN" when that language has no entry. An
								// empty name, or no image object at all, gives the marker
								// "noimage".
								if(imageFilename!=null){
									if(imageFilename.getString(lang)!=null){ 
										
										if(!imageFilename.getString(lang).equals("")){
											mapMyFreepon.put("imagefile","http://static.example/partners/public/"+imageFilename.getString(lang));
										}else{
											mapMyFreepon.put("imagefile","noimage");
										
										}
									} else {
										if(!imageFilename.getString("EN").equals("")){
											mapMyFreepon.put("imagefile","http://static.example/partners/public/"+imageFilename.getString("EN"));
										}else {
											mapMyFreepon.put("imagefile","noimage");
										}
									} 
								}else { mapMyFreepon.put("imagefile","noimage");}
								
								// Non-empty conditions are stored as Html.fromHtml output. An
								// empty device-language string leaves the key absent, while an
								// empty EN string stores "". freeponSelected sends "" when the key
								// is absent.
								if(useConditions!=null){
									 if(useConditions.get(lang) !=null){
										 String use= (String) useConditions.get(lang);
										 if(!use.equals("")){
											 mapMyFreepon.put("useConditions", Html.fromHtml(use));
										 }
									 } else {
										 if(useConditions.get("EN")!=null){
												String use = (String) useConditions.get("EN");
												 if(!use.equals("")){
													 mapMyFreepon.put("useConditions", Html.fromHtml(use));
												 } else{
		
													 mapMyFreepon.put("useConditions", "");
												}
											} 
									}
								}
								
								listaMyFree.add(mapMyFreepon);
							
							} 
							
						}
					}
				
					// Binding the list and dismissing the dialog run on the UI thread. The catch
					// makes sure the progress dialog is dismissed even if caricaLista throws.
					runOnUiThread(new Runnable() { 
						
						 public void run() {
								try {
									//*********************************************
									// Carica Array in Listview
									caricaLista();
									pd.dismiss();

								} catch (Exception e) {
									e.printStackTrace();
									pd.dismiss();
								}
							}
						});
					
					}
			});
	
		} else {
			// Info utente non connesso
			Toast.makeText(this, getResources().getString(R.string.utente_non_connesso), Toast.LENGTH_LONG).show();

			Intent i = new Intent(getBaseContext(), SettingActivity.class);
			startActivity(i);
			
		}
	}//end on create
	
	//************************************************
	// Carica Array in ListView
	//***********************************************
	private void caricaLista(){

	    // Sort - ListaMyFree
	  		
		if(listaMyFree.size()>0){
				
			// Sorts by the status string, then by distance ascending, with a missing distance
			// counted as 0. Rows with equal distances return 0.
			Collections.sort(listaMyFree, new Comparator<Map<String, Object>>() {
				// Rows compare by the status text first, with a missing status becoming "null"
				// through string concatenation. Ties are broken by ascending "dist", where a
				// missing distance counts as 0. For example, two rows with status "1" and
				// distances 2.0 and 0.5 put the 0.5 row first.
				@Override
				public int compare(Map<String, Object> o1, Map<String, Object> o2) {
					
					int res = 0;
					if (o1 == null || o2 == null) {
						res = 0;
					} else {
						// Default al filtro sullo status
						String s1 = o1.get("status") + "";
						String s2 = o2.get("status") + "";

						res = s1.compareTo(s2);

						if(res==0){
							double e1b;
							double e2b;
							if(o1.get("dist")!=null){
								e1b = (Double)o1.get("dist");
							}else{
								e1b = 0;
							}
							
							if(o2.get("dist")!=null){
								e2b = (Double)o2.get("dist");
							}else{
								e2b = 0;
							}
							
							if(e1b<e2b){
								res = -1;
							}else if(e1b>e2b){
								res = 1;
							}
							
						}
						
					}
					return res;
				}
			});
			
	        //*********************************************
			// Carica ListView
			ArrayAdapter<Map<String, Object>> ad = new MyFreePonAdapter(this.getApplicationContext(),
				R.layout.my_freepon, 
				listaMyFree,
				// Context
				this, mapParse, downloadFreeponPack); 
			
			// The listener and adapter are set only when the list has rows, so an empty result
			// leaves the ListView without either.
			lvMyFreepon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, //The AdapterView where the click happened 
						final View view, //The view within the AdapterView that was clicked 
						int position, // The position of the view in the adapter 
						long id //The row id of the item that was clicked 
						){
									
					// Take item selected from ListView
					Map<String, Object> item = (Map<String, Object>) parent.getItemAtPosition(position);
										
					freeponSelected(item);
					}
			}
			);
	
			lvMyFreepon.setAdapter(ad);	
		}
	
	}
	
	/**
	 * Called when the user selects a freepon in the list
	 */
	private void freeponSelected(Map<String, Object> item) {

		// This dialog stays up until the cloud call answers. Every error branch below dismisses
		// it.
		final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.caricamento_in_corso));
				
		final Intent i = new Intent(this, DettaglioFreePonPackActivity.class);
		
		// Every value read from item must have been put there by the query callback. imagefile,
		// objectId, objectIdDetail, disponibilitaFreePon, enddate and status are always present
		// for a listed row.
		String titolo  = (String)item.get("title");

		i.putExtra("img",item.get("imagefile").toString());
		
		Free4UApplication.sw.setObjectIdShop((ParseObject) item.get("objectIdShop"));
		String msgDisponibilita = item.get("disponibilitaFreePon").toString();
		
		ParseGeoPoint pos = (ParseGeoPoint)item.get("gps");
								
		i.putExtra("objectId",item.get("objectId").toString());
		i.putExtra("objectIdDetail",item.get("objectIdDetail").toString());
		i.putExtra("disponibilitaFreePon", msgDisponibilita);
		i.putExtra("title", titolo);
		i.putExtra("enddate",item.get("enddate").toString());
		
		// Coordinates and the distance label are sent only when the shop has a position with a
		// non-zero latitude. A null position sends Integer 0 for both coordinates, and a zero
		// latitude sends no coordinate extras at all.
		if(pos !=null){
	    	if(pos.getLatitude() != 0){
	    		i.putExtra("latitudine",pos.getLatitude());
	    		i.putExtra("longitudine",pos.getLongitude());
				i.putExtra("distanza",item.get("position").toString());
			}
		} else {
			i.putExtra("latitudine",0);
    		i.putExtra("longitudine",0);
		}
		
		String descrizione = (String)item.get("description");
		
		i.putExtra("description", descrizione);
		i.putExtra("nomelocale", (String)item.get("nomelocale"));
		i.putExtra("indirizzo", (String)item.get("indirizzo"));
		i.putExtra("website", (String)item.get("website"));
		i.putExtra("email", (String)item.get("email"));
		i.putExtra("phone", (String)item.get("phone"));
		i.putExtra("citta", (String)item.get("citta"));
		i.putExtra("nazione", (String)item.get("nazione"));
		i.putExtra("status", item.get("status").toString());
		// useConditions may be missing
		if(item.get("useConditions") !=null){
			i.putExtra("useConditions", item.get("useConditions").toString());
		 }else {
			 i.putExtra("useConditions", "");
		 }
		
		// The cloud function reads the pack id from this shared map, which is then sent as the
		// call's parameters.
		mapParse.put("freeponPackId",item.get("objectId").toString());

		// Start DettaglioFreePonPackActivity after checking the availability
		final MyFreeponActivity activity = this;

		runOnUiThread(new Runnable() {
			public void run() {
				// The detail screen is started only when the call succeeds with a non-null result.
				// The Boolean is kept in the field and passed as the downloadFreeponPack extra.
				ParseCloud.callFunctionInBackground("checkFreeponAvailability", mapParse, new FunctionCallback<Object>() {

					public void done(Object object, ParseException e) {
						if (e == null) {
							if (object != null) { // Success 
								
								downloadFreeponPack	= (Boolean) object;
								
								i.putExtra("downloadFreeponPack",downloadFreeponPack);
								
								progress.dismiss();
								activity.startActivity(i);
							
							} 
				
							//
							// Gestione delle Eccezione	
							//		
							} else {
							
								// The dialog starts with the general error message, so any code
								// not matched below still shows msg_errore.
								AlertDialog.Builder ab = new AlertDialog.Builder(activity);
								ab.setTitle(activity.getResources().getString(R.string.app_name));
								ab.setMessage(activity.getResources().getString(R.string.msg_errore));
								// The error code is the exception's code as text, for example
								// "-3". -3, -4 and -6 set their own message.
								String err = String.valueOf(e.getCode());
							
								if (err.equals("-1")) {
							
									i.putExtra("err","-1");
									progress.dismiss();

									ab.setMessage(activity.getResources().getString(R.string.msg_errore));
									ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}});
								}
							
								if (err.equals("-2")) {
							
									i.putExtra("err","-2");
									progress.dismiss();
						
									ab.setMessage(activity.getResources().getString(R.string.msg_errore));
									ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(	DialogInterface dialog, int id) {
											dialog.cancel();
										}});
								}
							
								// Numero di download superato
								if (err.equals("-3")) {
									
									i.putExtra("err","-3");
									progress.dismiss();
									ab.setMessage(activity.getResources().getString(R.string.superato_numero_download));
									ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
											public void onClick(	DialogInterface dialog, int id) {
													dialog.cancel();
										}});
								}
								
								// Utente non autenticato
								if (err.equals("-4")) {
									
									i.putExtra("err","-4");
									progress.dismiss();
									ab.setMessage(activity.getResources().getString(R.string.utente_non_autenticato));
									ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
											public void onClick(	DialogInterface dialog, int id) {
													dialog.cancel();
											}});
									
								}
								
								// Freepon gia scaricato in giornata
								if (err.equals("-6")) {
									
									i.putExtra("err","-6");
									progress.dismiss();
									ab.setMessage(activity.getResources().getString(R.string.freepon_scaricato_in_giornata));
									ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
											public void onClick(	DialogInterface dialog, int id) {
													dialog.cancel();
											}});		
								}
								// The dialog is shown for any error; other codes keep the general
								// error message.
								progress.dismiss();
								AlertDialog a = ab.create();
								a.show();
						}

					}
				});

			}
		});

	}
	
	/**
	 * Instead of finishing through the default back handling, this opens FreePonActivity with
	 * CLEAR_TOP and NO_HISTORY.
	 */
	public void onBackPressed(){
    	Intent i;
    	i = new Intent(getBaseContext(), FreePonActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
}
