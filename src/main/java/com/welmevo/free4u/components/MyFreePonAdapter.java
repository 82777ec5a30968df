/*
 * Shows a user's freepons as list rows built from maps. Each position's row is inflated and filled
 * once, then cached in a SparseArray, so convertView is never used. Rows are grouped under a
 * status header (active, used or expired) by comparing each row with the previous entry, and the
 * last header and state are written to static fields in Free4UApplication. Images load on a
 * background thread and are posted back to the UI thread. The click listener Ocl copies an item's
 * fields into an Intent and asks the Parse cloud function checkFreeponAvailability whether the
 * pack can be downloaded. It then opens DettaglioFreePonPackActivity on success, or an alert
 * picked by the error code.
 */
package com.welmevo.free4u.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmevo.free4u.Free4UApplication;
import com.welmevo.free4u.R;
import com.welmevo.free4u.Utility;
import com.welmevo.free4u.activities.DettaglioFreePonPackActivity;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyFreePonAdapter extends ArrayAdapter<Map<String, Object>> {

	/**
	 * Backs getCount and getItem, which are overridden. The superclass is constructed without this
	 * list, so all rows and items come from here.
	 */
	private List<Map<String, Object>> list;
	private Activity act;
	private Context context;
	private ProgressDialog progress;
	/**
	 * The constructor replaces this HashMap with the caller's map. Ocl later writes
	 * "freeponPackId" into that same map before each cloud call.
	 */
	private Map<String, Object> mapParse = new HashMap<String, Object>();
	/**
	 * Overwritten by each cloud result before being put on the Intent.
	 */
	private Boolean downloadFreeponPack;
	/**
	 * Built anew by each click and read later by the cloud callback, which uses whatever Intent
	 * this field holds when it runs.
	 */
	Intent i = null;
	/**
	 * Keyed by list position. Once a position has a row, that row is returned as is, so later
	 * changes to its map are not shown.
	 */
	private SparseArray<View> views; // --> viene utilizzata
	/**
	 * Holds only the most recently started image-loading thread.
	 */
	private Thread t;
	/**
	 * Position of the row being built, read by the header logic in getView.
	 */
	private int pos;

	/**
	 * The resource id goes to the superclass, but the list does not; it is kept in the list field
	 * instead.
	 */
	public MyFreePonAdapter(Context ctx, int txtViewResourceId, List<Map<String, Object>> list, Activity act, Map<String, Object> map, Boolean download) {
		super(ctx, txtViewResourceId);
		this.list = list;
		this.act = act;
		this.context = ctx;
		this.mapParse = map;
		this.downloadFreeponPack = download;
		this.views = new SparseArray<View>();
	}

	/**
	 * Returns the cached row when one exists. Otherwise it inflates, fills and caches a new row,
	 * then returns it from the cache.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = views.get(position);
		if (v == null) {
			pos = position;
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.row_my_freepon_layout, null);
			final dateViewHolder dataHolder = new dateViewHolder();
			dataHolder.ivFreePon = (ImageView) v.findViewById(R.id.ivImage);
			dataHolder.ivAlpha = (ImageView) v.findViewById(R.id.ivImageSfondo);
			dataHolder.tvHeader = (TextView) v.findViewById(R.id.tvHeader);
			dataHolder.tvTitolo = (TextView) v.findViewById(R.id.tvTitolo);
			dataHolder.tvNomeLocale = (TextView) v.findViewById(R.id.tvNomeLocale);
			dataHolder.tvStatus = (TextView) v.findViewById(R.id.tvStatus);
			dataHolder.tvIndirizzo = (TextView) v.findViewById(R.id.tvIndirizzo);
			dataHolder.tvDistanza = (TextView) v.findViewById(R.id.tvDistanza);
			v.setTag(dataHolder);
			// A null entry leaves the row with its layout defaults, but the row is still cached.
			final Map<String, Object> lis = list.get(position);

			if (lis != null) {
				// Default and background images are set before any download, so the placeholder
				// stays visible until the bitmap arrives or if loading fails.
				Utility.SetImageFreePon(act, dataHolder.ivFreePon);
				Utility.SetImageSfondoFreepon(act, dataHolder.ivAlpha);
				if (lis.get("status") != null) {
					// The first row always shows a header; later rows compare against the
					// previous row's status, in whatever order the rows are first built.
					if (pos == 0) {
						dataHolder.tvHeader.setVisibility(View.VISIBLE);
						// Every newly built row overwrites these application-wide fields, so they
						// reflect the last row built, not the visible one.
						Free4UApplication.header = true;
						if (lis.get("status").equals("A")) {
							Free4UApplication.stato = "A";
							dataHolder.tvHeader.setText(v.getResources().getString(R.string.header_attivo));
						} else if (lis.get("status").equals("D")) {
							Free4UApplication.stato = "D";
							dataHolder.tvHeader.setText(v.getResources().getString(R.string.header_usato));
						} else {
							Free4UApplication.stato = "S";
							dataHolder.tvHeader.setText(v.getResources().getString(R.string.header_scaduto));
						}
					} else {
						// String concatenation turns a null previous status into "null" rather
						// than throwing. The comparison ignores case: a previous "A" and a current
						// "a" share one header.
						final String stato = "" + lis.get("status");
						if (("" + list.get(position - 1).get("status")).equalsIgnoreCase(stato)) {
							dataHolder.tvHeader.setVisibility(View.GONE);
							Free4UApplication.header = false;
						} else {
							Free4UApplication.header = true;
							dataHolder.tvHeader.setVisibility(View.VISIBLE);
							if (lis.get("status").equals("A")) {
								Free4UApplication.stato = "A";
								dataHolder.tvHeader.setText(v.getResources().getString(R.string.header_attivo));
							} else if (lis.get("status").equals("D")) {
								Free4UApplication.stato = "D";
								dataHolder.tvHeader.setText(v.getResources().getString(R.string.header_usato));
							} else {
								Free4UApplication.stato = "S";
								dataHolder.tvHeader.setText(v.getResources().getString(R.string.header_scaduto));
							}
						}
					}
				}

				String nomeLocale = null;
				String indirizzo = null;

				if (lis.get("nomelocale") != null) {
					nomeLocale = lis.get("nomelocale").toString();
				}

				if (lis.get("title") != null) {
					dataHolder.tvTitolo.setTag("titolo");
					dataHolder.tvTitolo.setTypeface(Utility.setFont(act));
					dataHolder.tvTitolo.setTextSize(Utility.setSizeText(act, false, false, false, true));
					// The title is always shown in upper case.
					dataHolder.tvTitolo.setText(lis.get("title").toString().toUpperCase());
				}

				if (lis.get("indirizzo") != null) {
					indirizzo = lis.get("indirizzo").toString();
				}

				// When "citta" is present but "indirizzo" is not, the text is the city alone.
				if (lis.get("citta") != null) {
					// For example, "Via Roma 1" and "Milano" give "Via Roma 1 - Milano".
					indirizzo = (indirizzo != null ? indirizzo + " - " : "") + lis.get("citta").toString();
				}

				if (nomeLocale != null) {
					dataHolder.tvNomeLocale.setTypeface(Utility.setFont(act));
					dataHolder.tvNomeLocale.setTextSize(Utility.setSizeText(act, false, false, false, true));
					dataHolder.tvNomeLocale.setText(nomeLocale);
				}

				if (indirizzo != null) {
					dataHolder.tvIndirizzo.setTypeface(Utility.setFont(act));
					dataHolder.tvIndirizzo.setTextSize(Utility.setSizeText(act, false, false, false, true));
					dataHolder.tvIndirizzo.setText(indirizzo);
				}

				if (lis.get("position") != null) {
					dataHolder.tvDistanza.setTypeface(Utility.setFont(act));
					dataHolder.tvDistanza.setTextSize(Utility.setSizeText(act, false, false, false, true));
					// The "position" value is shown as text exactly as stored.
					dataHolder.tvDistanza.setText(lis.get("position").toString());
				}

				String status = null;
				if (lis.get("status") != null) {
					// Any status other than "A" or "D", including unknown codes, is labelled
					// expired.
					if (lis.get("status").equals("A")) {
						status = v.getResources().getString(R.string.status) + " " + v.getResources().getString(R.string.attivo);
					} else if (lis.get("status").equals("D")) {
						status = v.getResources().getString(R.string.status) + " " + v.getResources().getString(R.string.usato);
					} else {
						status = v.getResources().getString(R.string.status) + " " + v.getResources().getString(R.string.scaduto);
					}
				}

				// When "enddate" is present but "status" is not, the label is the date alone.
				if (lis.get("enddate") != null) {
					String enddate = lis.get("enddate").toString();
					// The label becomes the status text, a space, then the end date as stored.
					status = (status != null ? status + " " : "") + enddate;
				}

				if (status != null) {
					dataHolder.tvStatus.setTypeface(Utility.setFont(act));
					dataHolder.tvStatus.setTextSize(Utility.setSizeText(act, false, false, false, true));
					dataHolder.tvStatus.setText(status);
				}

				 // Every item must carry "imagefile". The value "noimage" shows the bundled marker
				 // instead of starting a download.
				 if (!lis.get("imagefile").equals("noimage")) {
				 Log.i("riga", position
				 + " "
				 + lis.get("imagefile").toString() + " "
				 + lis.get("title"));
				 t = new Thread(new Runnable() {
				
				 @Override
				 public void run() {
				 try {
				
				 Point p = Utility.getInstance().getDisplaySize(act);
				 // The target size is 60% of the display width and 30% of its height. For example,
				 // a 1080x1920 display gives 648x576.
				 final Bitmap bmp = Utility.decodeSampledBitmapFromStream(lis.get("imagefile").toString(), (int) (p.x * .6), (int) ((p.y) * .3));
				 // The bitmap is decoded off the UI thread, but the ImageView may only be updated
				 // on it.
				 act.runOnUiThread(new Runnable() {
				
				 @Override
				 public void run() {
				 dataHolder.ivFreePon.setImageBitmap(bmp);
				 }
				 });
				
				 } catch (final Exception e) {
				 e.printStackTrace();
				 }
				 }
				 });
				 t.start();
				 } else
				 dataHolder.ivFreePon
				 .setImageResource(R.drawable.androidmarker);
			}
			views.put(position, v);
		}
		return views.get(position);
	}

	/**
	 * Click handler bound to one list position. It reads that item through getItem, so it sees the
	 * same list as the rows.
	 */
	private class Ocl implements View.OnClickListener {
		private int pos;

		public Ocl(int pos) {
			this.pos = pos;
		}

		@Override
		public void onClick(View v) {
			// The progress dialog opens before the cloud call and is dismissed inside its
			// callback.
			progress = ProgressDialog.show(act, act.getString(R.string.app_name), act.getString(R.string.caricamento_in_corso));
			Map<String, Object> item = getItem(pos);
			i = new Intent(act, DettaglioFreePonPackActivity.class);
			String titolo = (String) item.get("title");
			i.putExtra("img", item.get("imagefile").toString());
			// Stores the item's shop object in the shared application state before the detail
			// screen opens.
			Free4UApplication.sw.setObjectIdShop((ParseObject) item.get("objectIdShop"));
			String tipo = item.get("disponibilitaFreePon").toString();
			// This local pos is the item's geo point and hides the row-position field.
			ParseGeoPoint pos = (ParseGeoPoint) item.get("gps");
			i.putExtra("objectId", item.get("objectId").toString());
			i.putExtra("objectIdDetail", item.get("objectIdDetail").toString());
			i.putExtra("disponibilitaFreePon", tipo);
			i.putExtra("title", titolo);
			i.putExtra("enddate", (String) item.get("enddate"));

			// A non-zero latitude is treated as a real location and then also passes "position"
			// as the distance, when there is one. A null point sends 0/0, and a zero latitude adds
			// no coordinates at all.
			if (pos != null) {
				if (pos.getLatitude() != 0) {
					i.putExtra("latitudine", pos.getLatitude());
					i.putExtra("longitudine", pos.getLongitude());
					i.putExtra("distanza", (String) item.get("position"));
				}
			} else {
				i.putExtra("latitudine", 0);
				i.putExtra("longitudine", 0);
			}

			String description = (String) item.get("description");
			i.putExtra("description", description);
			i.putExtra("nomelocale", (String) item.get("nomelocale"));
			i.putExtra("indirizzo", (String) item.get("indirizzo"));
			i.putExtra("website", (String) item.get("website"));
			i.putExtra("email", (String) item.get("email"));
			i.putExtra("phone", (String) item.get("phone"));
			i.putExtra("citta", (String) item.get("citta"));
			i.putExtra("nazione", (String) item.get("nazione"));
			i.putExtra("status", item.get("status").toString());

			// A missing "useConditions" is sent as an empty string.
			if (item.get("useConditions") != null)
				i.putExtra("useConditions", item.get("useConditions").toString());
			else
				i.putExtra("useConditions", "");

			// The item's objectId is the pack id the cloud function checks.
			mapParse.put("freeponPackId", item.get("objectId").toString());

			act.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ParseCloud.callFunctionInBackground("checkFreeponAvailability", mapParse, new FunctionCallback<Object>() {

						@Override
						public void done(Object result, ParseException e) {
							AlertDialog.Builder ab = null;
							if (e == null) {
								if (result != null) {
									// The cloud result is cast to Boolean and passed on as the
									// "downloadFreeponPack" extra.
									downloadFreeponPack = (Boolean) result;
									i.putExtra("downloadFreeponPack", downloadFreeponPack);
									progress.dismiss();
									act.startActivity(i);
								}
							} else {

								ab = new AlertDialog.Builder(act);
								ab.setTitle(act.getResources().getString(R.string.app_name));
								ab.setMessage(act.getResources().getString(R.string.msg_errore));
								// The error code is the exception's code as text, for example "-3".
								String err = String.valueOf(e.getCode());
								// Codes "-1" and "-2" keep the general error message. "-3", "-4"
								// and "-6" select the download-limit, not-authenticated and
								// already-downloaded-today messages. Each matched code also sets
								// the "err" extra.
								if (err.equals("-1")) {
									i.putExtra("err", "-1");
									progress.dismiss();
									ab.setMessage(act.getResources().getString(R.string.msg_errore));
									ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									});
								}

								if (err.equals("-2")) {
									i.putExtra("err", "-2");
									progress.dismiss();
									ab.setMessage(act.getResources().getString(R.string.msg_errore));
									ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									});
								}

								if (err.equals("-3")) {
									i.putExtra("err", "-3");
									progress.dismiss();
									ab.setMessage(act.getResources().getString(R.string.superato_numero_download));
									ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									});
								}

								if (err.equals("-4")) {
									i.putExtra("err", "-4");
									progress.dismiss();
									ab.setMessage(act.getResources().getString(R.string.utente_non_autenticato));
									ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									});
								}

								if (err.equals("-6")) {
									i.putExtra("err", "-6");
									progress.dismiss();
									ab.setMessage(act.getResources().getString(R.string.freepon_scaricato_in_giornata));
									ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									});
								}
								// Codes not listed above keep the general error message.
								progress.dismiss();
								// For any error, the alert is shown with the message chosen above.
								AlertDialog a = ab.create();
								a.show();
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Holds the row's views. It is stored as the row's tag, while getView fills it through the
	 * instance it has just built.
	 */
	static class dateViewHolder {
		ImageView ivFreePon;
		ImageView ivAlpha;
		TextView tvHeader;
		TextView tvTitolo;
		TextView tvNomeLocale;
		TextView tvIndirizzo;
		TextView tvDistanza;
		TextView tvStatus;
	}

	@Override
	public int getCount() {
		// The count comes from the constructor's list, not from ArrayAdapter's own storage.
		return list.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return list.get(position);
	}
}
