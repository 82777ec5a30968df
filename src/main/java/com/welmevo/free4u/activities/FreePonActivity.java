/*
 * Shows a list of free-coupon packs, or, with a "tagId" extra, one entry per shop whose unexpired
 * showcase carries that tag. onCreate reads the extras, sets the header and tab bar and prepares
 * the pack query. A worker thread then runs every blocking Parse query: shops, packs joined to
 * them, exception-calendar overrides, and ShopWindow images used as image fallbacks. The worker
 * sorts the result by distance when a device location is known, hands the adapter to the UI thread
 * and closes the progress dialog in every outcome. A tap opens DettaglioFreePonPackActivity for
 * the chosen pack, forwarding the extras this screen was opened with.
 */
package com.welmevo.free4u.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welmevo.free4u.Free4UApplication;
import com.welmevo.free4u.R;
import com.welmevo.free4u.Utility;
import com.welmevo.free4u.components.FreePonListAdapter;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * La classe mostra la lista dei freepon attivi nell'area dell'utente.
 * Se nell'Intent è presente un tag si mostra la lista degli shop delle vetrine associate al tag.
 */
public class FreePonActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.freepon);
		// A null tagId means the nearby active-freepon list (tab 0); any tagId switches to the
		// tagged-shop list (tab 3) and is checked again throughout the worker.
		final String tagId = getIntent().getStringExtra("tagId");
        Utility.SetHeadertab(this);
		Utility.SetTabBar(this, tagId == null ? 0: 3 );
		final ListView lvFreepon = (ListView)findViewById(R.id.lvFreePon);
		lvFreepon.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each row holds the ParseObject the adapter was built from: either a fetched pack
				// or, in tag mode, an unsaved placeholder.
				freeponSelected((ParseObject) parent.getItemAtPosition(position));
				
			}
		});

		// Only filters and includes are set here; the query runs later on the worker thread. In
		// freepon mode a pack must have status "A", a start date no later than the device date and
		// an end date no earlier than it.
		final ParseQuery<ParseObject> queryFreePonPack = new ParseQuery<ParseObject>("FreePonPack");
        if(tagId == null){
		queryFreePonPack.whereEqualTo("statusFlag", "A");
        queryFreePonPack.whereLessThanOrEqualTo("startDate", Utility.getDateDevice());
        queryFreePonPack.whereGreaterThanOrEqualTo("endDate",Utility.getDateDevice());
        }
		// Included pointers come back filled in the same response, so the adapter and the distance
		// sort can read shop fields, including its position, without further fetches.
		queryFreePonPack.include("description");
		queryFreePonPack.include("title");
		queryFreePonPack.include("imageFileName");
		queryFreePonPack.include("shop");
		queryFreePonPack.include("shop.user");
		queryFreePonPack.include("shop.city");
		queryFreePonPack.include("shop.nation");
		queryFreePonPack.include("shop.description");

		queryFreePonPack.include("useConditions");

		// Shown before the worker starts and dismissed in its finally block, so it closes on
		// success and on any exception.
		final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.download_incorso));		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final ParseQuery<ParseObject> queryShop = new ParseQuery<ParseObject>("Shops");
					// With CACHE_ELSE_NETWORK and a maximum age of 3600000 ms (one hour), a cached
					// result younger than that is reused instead of calling the server; every
					// query in the worker uses the same policy.
					queryShop.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
					queryShop.setMaxCacheAge(3600000L);
					queryShop.include("user");
					queryShop.include("city");
					queryShop.include("nation");
					queryShop.include("description");
                    if(tagId != null){
                        // Tag mode: showcases still open after now that list the tag. Their shop
                        // ids restrict queryShop, and a shop with several such showcases just
                        // repeats its id.
                        ParseQuery<ParseObject> qs = new ParseQuery<ParseObject>("Showcases");
                        qs.whereGreaterThan("endDate",new Date());
                        qs.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                        qs.setMaxCacheAge(3600000L);
                        ParseObject tag = ParseObject.createWithoutData("Tags", tagId);
                        qs.whereEqualTo("tags",tag);
                        List<ParseObject> ss = qs.find();
                        List<String> ids = new ArrayList<String>();
                       for( ParseObject po : ss){
                           ids.add(po.getParseObject("shop").getObjectId());
                       }
                       queryShop .whereContainedIn("objectId",ids);
                    }
                    List<ParseObject> res = new ArrayList<ParseObject>();
                    if(tagId == null){
					// Without a location the shop query keeps no distance filter, so packs of
					// every shop qualify.
					if (Free4UApplication.location != null) {
                        if(tagId == null) {
                            double myLat = Free4UApplication.location.getLatitude();
                            double myLong = Free4UApplication.location.getLongitude();
                            ParseGeoPoint pgp = new ParseGeoPoint(myLat, myLong);
                            // Keeps shops within Free4UApplication.distanzakm kilometres of the
                            // device position.
                            queryShop.whereWithinKilometers("position", pgp, Free4UApplication.distanzakm);
                        }
					}

					// Server-side join: a pack qualifies when its shopId equals the idShop of some
					// shop the shop query matches.
					queryFreePonPack.whereMatchesKeyInQuery("shopId", "idShop", queryShop);
					queryFreePonPack.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
					queryFreePonPack.setMaxCacheAge(3600000L);
					
					List<ParseObject> objects = queryFreePonPack.find();
					ArrayList<String> shops= new ArrayList<String>();
					// Exception rows active on the device date, for the fetched packs only,
					// replace a pack's total and possibly its image.
					final ParseQuery<ParseObject> qEx = new ParseQuery<ParseObject>("FreePonExceptionCalendar");
					qEx.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
					qEx.setMaxCacheAge(3600000L);

					qEx.whereContainedIn("freePonPack", objects);
					qEx.whereEqualTo("flagStatus", "A");
                    qEx.whereGreaterThanOrEqualTo("exceptionEndDate",Utility.getDateDevice());
                    qEx.whereLessThanOrEqualTo("exceptionStartDate",Utility.getDateDevice());

					qEx.include("description");
					qEx.include("title");
					qEx.include("imageFileName");
					
					final List<ParseObject> listex = qEx.find();
					// Every exception pointing at the pack overwrites freePonTotal, so with
					// several the last one in listex wins. Its image replaces the pack's only when
					// it has text under the device country code, e.g. "IT".
					for (ParseObject item : objects) {
						for (ParseObject ex : listex) {
							if (ex.getParseObject("freePonPack").getObjectId()
									.equals(item.getObjectId())) {
								item.put("freePonTotal", ex.getInt("spendableMax") );
								if(ex.getParseObject("imageFileName") != null && ex.getParseObject("imageFileName").getString(Locale.getDefault().getCountry().toUpperCase()) != null ){
									item.put("imageFileName",  ex.getParseObject("imageFileName") );
								}
							}
						}

						// Availability is total plus expired minus downloaded, e.g. 10 + 2 - 9 =
						// 3, stored on the pack as "disponibilita".
						final int disponibilita = item.getInt("freePonTotal") + item.getInt("freePonExpired") - item.getInt("freePonDownloaded");
						item.put("disponibilita",disponibilita );


						// Packs with nothing left are dropped unless the "vetrina" extra is true,
						// in which case every fetched pack is listed.
						if(disponibilita > 0 || getIntent().getBooleanExtra("vetrina",false) ){
							if(tagId != null){
								final String idShop = item.getParseObject("shop").getObjectId();
								if(!shops.contains(idShop)){
									shops.add(idShop);
									res.add(item);
								}
							}else{
								res.add(item);
							}
						}
						// Runs for every fetched pack, listed or not, when its image object is
						// missing or has no non-blank text for the device country code; it takes
						// the first ShopWindow image of the pack's shop. A shop without windows
						// makes get(0) throw, the catch absorbs it, and the pack keeps what it
						// had.
						if(item.getParseObject("imageFileName") == null || ( item.getParseObject("imageFileName") !=null && (  item.getParseObject("imageFileName").getString(Locale.getDefault().getCountry().toUpperCase()) == null || item.getParseObject("imageFileName").getString(Locale.getDefault().getCountry().toUpperCase()).trim().length() == 0)) ){
							try {
								final ParseQuery<ParseObject> qsw = new ParseQuery<ParseObject>("ShopWindow");
								qsw.whereEqualTo("shop", item.getParseObject("shop"));
								qsw.include("img");
								qsw.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
								qsw.setMaxCacheAge(3600000L);
								List<ParseObject> images = qsw.find();

								item.put("imageFileName", images.get(0).getParseObject("img"));
							} catch (Exception e) {						
								e.printStackTrace();
							}
						}
					}


                    }else{

                       List<ParseObject> objects = new ArrayList<ParseObject>();
                        // Here queryShop is limited to the tagged shops, with no distance filter;
                        // each shop then costs one more ShopWindow query on this thread.
                        List<ParseObject> listShops = queryShop.find();
                        for(final ParseObject s : listShops)
                        {
                            // Placeholder packs that are never saved, only carrying the shop and
                            // its first window image for the adapter; a shop with no ShopWindow
                            // keeps no image, and the adapter shows its placeholder.
                            final ParseObject po = new ParseObject("FreePonPack");
                            po.put("shop",s);
                            final ParseQuery<ParseObject> qsw = new ParseQuery<ParseObject>("ShopWindow");
                            qsw.whereEqualTo("shop", po.getParseObject("shop"));

                            qsw.include("img");
                            qsw.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                            qsw.setMaxCacheAge(3600000L);
                            List<ParseObject> images = qsw.find();

                            if (images.size() > 0)
                                po.put("imageFileName", images.get(0).getParseObject("img"));
                            objects.add(po);
                        }
                        res = objects;
                    }
					if (Free4UApplication.location != null){
					// Orders entries nearest shop first, measuring both shop positions from the
					// current device location with Utility.formatDistance. A null item compares
					// equal to anything. Without a location the server order stays.
					Collections.sort(res, new Comparator(){
						public int compare(Object o1,Object o2){

							final ParseObject p1=(ParseObject)o1;
							final ParseObject p2=(ParseObject)o2;
							int compare = 0;
							if(p1 !=null && p2 != null) {
                                final ParseGeoPoint origine= new ParseGeoPoint(Free4UApplication.location.getLatitude(), Free4UApplication.location.getLongitude());
                                final Double e1 = Utility.formatDistance(p1.getParseObject("shop").getParseGeoPoint("position"), origine);
                                final Double e2 = Utility.formatDistance(p2.getParseObject("shop").getParseGeoPoint("position"), origine );
                                    compare = Double.compare(e1.doubleValue(), e2.doubleValue());
                            }
                             return compare;
						}
					});}
					// Built on the worker but attached on the UI thread, because views may only be
					// changed from the main thread.
					final FreePonListAdapter fpla= new FreePonListAdapter(FreePonActivity.this, res);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							lvFreepon.setAdapter(fpla);
						}
					});

				} catch (Exception e) {

					// Any failure in the chain leaves the list without an adapter; the dialog is
					// still dismissed below.
					e.printStackTrace();
				} finally{
					progress.dismiss();
				}

			}
		}).start();


	}

	private void freeponSelected(ParseObject item){

		// Placeholder packs from tag mode were never saved, so for them the objectId extra carries
		// no id and only shopId identifies the entry.
		Intent intent = new Intent(this, DettaglioFreePonPackActivity.class);
		intent.putExtra("objectId", item.getObjectId());
		intent.putExtra("shopId", item.getParseObject("shop").getObjectId());
		intent.putExtra("vetrina", getIntent().getBooleanExtra("vetrina",false));
		intent.putExtra("freepon",  "freepon");
        intent.putExtra("tagId",getIntent().getStringExtra("tagId"));
		startActivity(intent);
	}
    @Override
    public void onBackPressed() {
        // In tag mode, back starts VetrinaActivity as a new screen instead of finishing this one.
        String tagId = getIntent().getStringExtra("tagId");
        if(tagId!=null){
            Intent i = new Intent(this, VetrinaActivity.class);
            startActivity(i);
        }else
        finish();
    }




}
