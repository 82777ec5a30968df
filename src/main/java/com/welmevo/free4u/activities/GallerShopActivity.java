/*
 * Builds a vertical gallery of a shop's window images with captions. onCreate fetches, in the
 * background, the ShopWindow rows of the shop held in Free4UApplication.sw. It turns each row into
 * a map with a caption in the device language, falling back to English, and either an image URL or
 * a drawable resource id. caricaDettaglio then downloads the bitmaps on a worker thread into
 * arrays indexed like listShop. It posts to a main-thread handler, which scales each bitmap, adds
 * an image-and-caption block to llGallery and closes the progress dialog.
 */
package com.welmevo.free4u.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmevo.free4u.Free4UApplication;
import com.welmevo.free4u.R;
import com.welmevo.free4u.Utility;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * La classe mostra la galleria di immagini della vetrina di uno shop.
 */
public class GallerShopActivity extends Activity {

	/**
	 * Scratch slot for the bitmap being decoded, copied into arrBit at the same index.
	 */
	private Bitmap bit;
	/**
	 * Parallel to listShop: one decoded bitmap per row, null when decoding failed.
	 */
	private Bitmap[] arrBit;
	/**
	 * Parallel to listShop: one caption per row, "" when there is none.
	 */
	private String[] arrStringTesto;
	private ImageView ivGallery;
	private TextView tvDescrizioneFoto;
	/**
	 * Map for the current row; a new one is created for every row before it is added to listShop.
	 */
	private Map<String, Object> mpImgShop;
	private List<Map<String, Object>> listShop;
	/**
	 * Created in onCreate on the main thread, so runnables posted to it run where views may be
	 * touched.
	 */
	private Handler ivHandler;
	/**
	 * Dismissed only at the end of the posted runnable, after all views are added.
	 */
	private ProgressDialog pd;
	private Thread t;
	private LinearLayout llGallery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_shop);
		
		System.gc();

		Utility.SetHeadertab(this);
		Utility.SetTabBar(this, 3);
		
		// The shop comes from shared application state, so Free4UApplication.sw must be set before
		// this activity starts.
		ParseObject shop = Free4UApplication.sw.getObjectIdShop();
		listShop = new ArrayList<Map<String, Object>>();
		ivHandler = new Handler();

		

		final ParseQuery<ParseObject> pq = new ParseQuery<ParseObject>("ShopWindow");
		pq.whereEqualTo("shop", shop);
		
		pq.include("description");
		pq.include("img");
		pq.include("shop");
		pq.include("shop.description");
		pq.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
		pq.setMaxCacheAge(3600000);

		pd = ProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.caricamento_in_corso));
		
		pq.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects,
					ParseException e) {
				// Upper-cased language code, e.g. "it" becomes "IT", used as the key into the
				// localized description and image objects.
				final String lang = Locale.getDefault().getLanguage().toUpperCase();

				if (e == null) {
					for (ParseObject o : objects) {
						mpImgShop = new HashMap<String, Object>();

						final ParseObject description = o.getParseObject("description");
						final ParseObject img = o.getParseObject("img");

						final ParseObject description_shop = o.getParseObject("shop").getParseObject("description");

						if (description != null) {
							// Without a text for the device language the English one is used.
							if (description.get(lang) != null) {
								mpImgShop.put("description",
										description.get(lang));
							} else {
								mpImgShop.put("description",
										description.get("EN"));
							}
						} else {
							mpImgShop.put("description", "");
						}
						// The file name is appended to a fixed base URL; with no image object the
						// row stores the androidmarker drawable id, an Integer, instead of a
						// string.
						if (img != null) {
							if (img.get(lang) != null)
								mpImgShop.put("img", "http://media.example/partners/public/" + img.get(lang));
							else
								mpImgShop.put("img", "http://media.example/partners/public/" + img.get("EN"));
						} else {
							mpImgShop.put("img", R.drawable.androidmarker);
						}

						listShop.add(mpImgShop);
					}
				} 
				// Called on error too; listShop then stays empty and the posted runnable still
				// dismisses the dialog.
				caricaDettaglio();
			}

		});
	}

	private void caricaDettaglio() {
		
		llGallery = (LinearLayout) findViewById(R.id.llGallery);

		// The arrays are sized once from listShop, so listShop must not grow after this point.
		arrBit = new Bitmap[listShop.size()];
		arrStringTesto = new String[listShop.size()];

		t = new Thread(new Runnable() {
			@Override
			public void run() {

				for (int i = 0; i < listShop.size(); i++) {

					if(i <= listShop.size()){
					
						Point size = Utility.getInstance().getDisplaySize(GallerShopActivity.this);

						// download dell'immagine, campionata in base alla grandezza dell'area in cui va mostrata
						try{
							// Sampling targets 80% of the display width and 40% of its height,
							// e.g. 864 by 768 on a 1080 by 1920 display. Any exception leaves
							// null, which the posted loop skips.
							bit =  Utility.decodeSampledBitmapFromStream(listShop.get(i).get("img").toString(), (int)( size.x * 0.8 ), (int)( size.y * 0.4));
						}catch(Exception e)
						{
							bit = null;
						}

						arrBit[i] = bit;
						// A row with no text in either language shows no description.
						Object testo = listShop.get(i).get("description");
						arrStringTesto[i] = testo != null ? testo.toString() : "";
					}

				}
				

				// handler per eseguire prima le azioni vero e proprie, eseguo le modifiche alle imageview nel metodo post
				ivHandler.post(new Runnable() {

					@SuppressWarnings({ "deprecation", "unchecked" })
					@Override
					public void run() {
						// Entries whose image could not be downloaded are skipped.
						for (int i = 0; i < listShop.size(); i++) {

							if (arrBit[i] == null)
								continue;

							// Integer steps give W/3/2 - W, whose absolute value is about five
							// sixths of the screen width: for W = 1080 this is 360, then 180, then
							// -900, so 900. The height keeps the bitmap's aspect ratio, e.g. 864
							// by 600 becomes 900 by 625.
							int larghezzaImage =  Utility.getInstance().getWidthScreen(GallerShopActivity.this) / 3 / 2 - Utility.getInstance().getWidthScreen(GallerShopActivity.this); 
							
							double larghezzaAssoluta = Math.abs(larghezzaImage);
							double altezzaImage = larghezzaAssoluta / arrBit[i].getWidth() * arrBit[i].getHeight();
							
							Bitmap resizedBitmap = Bitmap.createScaledBitmap(arrBit[i], (int) larghezzaAssoluta, (int)altezzaImage, false);
							arrBit[i] = resizedBitmap;
							
							// Equal side margins center the block; with 1080 and 900, each margin
							// is 90.
							int margine = ((Utility.getInstance().getWidthScreen(GallerShopActivity.this) - arrBit[i].getWidth())) / 2;
							LinearLayout.LayoutParams lll = new LinearLayout.LayoutParams(arrBit[i].getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
							// llg is shared by the image and the caption, while lll belongs to the
							// wrapping vertical layout; both carry the same width and margins.
							LinearLayout.LayoutParams llg = new LinearLayout.LayoutParams(arrBit[i].getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
							llg.setMargins(margine, 0, margine, 0);
							llg.gravity = Gravity.CENTER;
							
									
							lll.setMargins(margine, 0, margine, 0);
							lll.gravity = Gravity.CENTER;
							
							LinearLayout ll = new LinearLayout(GallerShopActivity.this);
							ll.setOrientation(LinearLayout.VERTICAL);
							ll.setLayoutParams(lll);

							ivGallery = new ImageView(GallerShopActivity.this);
							tvDescrizioneFoto = new TextView(GallerShopActivity.this);

							ivGallery.setImageBitmap(arrBit[i]);
							
							ivGallery.setLayoutParams(llg);
							
							
							tvDescrizioneFoto.setTextAppearance(getApplicationContext(), R.style.FontTextDettaglio);
			    			tvDescrizioneFoto.setTypeface(Utility.setFont(GallerShopActivity.this));
							tvDescrizioneFoto.setText(arrStringTesto[i]);
							tvDescrizioneFoto.setLayoutParams(llg);	
							tvDescrizioneFoto.setGravity(Gravity.CENTER);
							
							ll.addView(ivGallery);
							ll.addView(tvDescrizioneFoto);
							llGallery.addView(ll);
						}
						pd.dismiss();
					}
				});

			}//run
		});
		
		
		t.start();
	}
	
	public void onBackPressed() {
		// Opens FreePonActivity without a tagId, so it shows the freepon list. CLEAR_TOP finishes
		// activities above an existing instance, and NO_HISTORY drops the new one from the back
		// stack once it is left.
		Intent i = new Intent(getBaseContext(), FreePonActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
}
