/*
 * Lets a signed-in user view and edit their profile (birth date, email, city, occupation and
 * search radius), all held in static fields of Free4UApplication. onCreate wires the widgets, then
 * a worker thread reads the current Parse user and any linked Facebook or Twitter name and
 * picture, copies the stored profile into the shared fields, fills the form and loads the city and
 * occupation lists. Edits go back into the shared fields, and saveUtente() writes them to the user
 * record both from the Done button and whenever the screen stops. A missing user, or a user with
 * no username and no linked account, is sent to SettingActivity.
 */
package com.welmevo.free4u.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.welmevo.free4u.Free4UApplication;
import com.welmevo.free4u.R;
import com.welmevo.free4u.Utility;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UtenteCollegatoActivity extends Activity {

	private TextView tvUtente;
	/**
	 * Shared by the form and the date dialog to show and parse birth dates such as 07/03/1990.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	private TextView tvSeek;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.utente_connesso);

		System.gc();

		Utility.SetHeadertab(this);

		Utility.SetTabBar(this, 4);

		EditText dp = (EditText) findViewById(R.id.dpDataNascita);

		// Focusing the birth-date field opens the date picker in place of typing.
		dp.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					setDate(v);
			}
		});

		final SeekBar sbKm = (SeekBar) findViewById(R.id.sbKm);
		tvSeek = (TextView) findViewById(R.id.tvProgress);
		// The bar position is the radius in whole km, truncated from the double, so 12.7 becomes
		// 12.
		sbKm.setProgress((int) Free4UApplication.distanzakm);		
		tvSeek.setText(getResources().getString(R.string.seek_distanza) + " " + sbKm.getProgress() + " Km");
		sbKm.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Only the final position is stored, when the finger lifts, while the label
				// follows every move.
				Free4UApplication.distanzakm = seekBar.getProgress();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				tvSeek.setText(getResources().getString(R.string.seek_distanza) + " " + progress);

			}
		});

		View rlMioProfilo = findViewById(R.id.btnMioProfilo);

		rlMioProfilo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// llHome and llProfilo are two panels of one layout; the profile button and Back
				// swap which one is visible.
				findViewById(R.id.llHome).setVisibility(View.GONE);
				findViewById(R.id.llProfilo).setVisibility(View.VISIBLE);

			}
		});

		View btnBack = findViewById(R.id.btnBack);

		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				findViewById(R.id.llHome).setVisibility(View.VISIBLE);
				findViewById(R.id.llProfilo).setVisibility(View.GONE);

			}
		});

		View btnFatto = findViewById(R.id.btnFatto);

		btnFatto.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText dp = (EditText) findViewById(R.id.dpDataNascita);
				try {
					// An empty or unparsable date throws here and leaves the previously stored
					// birth date in place.
					Free4UApplication.nascita = sdf.parse("" + dp.getText());
				} catch (Exception e) {
				}
				TextView em = (TextView) findViewById(R.id.etEmail);
				Free4UApplication.email = em.getText().toString();
				Spinner ct = (Spinner) findViewById(R.id.spCities);
				// The spinners hold ListItem entries; the stored city and occupation are their
				// values; while a list is empty the stored value stays.
				ListItem li = (ListItem) ct.getSelectedItem();
				if (li != null)
					Free4UApplication.citta = li.getValue();
				Spinner oc = (Spinner) findViewById(R.id.spOccupations);
				li = (ListItem) oc.getSelectedItem();
				if (li != null)
					Free4UApplication.impiego = li.getValue();
				saveUtente();
			}
		});

		tvUtente = (TextView) findViewById(R.id.tvUtente);

		Button btnEsci = (Button) findViewById(R.id.btnEsci);
		ivUser = (ImageView) findViewById(R.id.ivUser);

		// Stays up until the loading thread finishes or redirects to settings.
		final ProgressDialog pd = ProgressDialog.show(UtenteCollegatoActivity.this, getString(R.string.app_name), getString(R.string.download_incorso));

		new Thread(new Runnable() {

			@Override
			public void run() {

				String text = null;
				ParseUser utente = ParseUser.getCurrentUser();
				Bitmap bmp = null;
				// For a Facebook-linked user, the Graph "me" request supplies id, name, email,
				// gender and birthday, and the picture endpoint with redirect=false returns JSON
				// whose data.url points at the image to decode.
				if (utente != null && ParseFacebookUtils.isLinked(utente)) {
					Bundle params = new Bundle();
					JSONObject result = null;
					params.putString("fields", "id,name");
					try {
						// If the request fails, result stays null and the fields below stay unset.
						result = new JSONObject(ParseFacebookUtils.getFacebook().request("me"));

					} catch (Exception e) {
					}

					if (result != null) {
						facebookId = result.optString("id");

						user = result.optString("name");

						email = result.optString("email");

						sesso = result.optString("gender");

						birthDate = result.optString("birthday");
					}

					// Import the image from the server.
					String imageURL = "https://graph.facebook.com/" + facebookId + "/picture?type=large&redirect=false";

					try {

						// Joins every line of the response into one string before it is parsed as
						// JSON.
						BufferedReader br = new BufferedReader(new InputStreamReader((InputStream) new URL(imageURL).getContent()));

						String line = br.readLine();

						String json = "";
						while (line != null) {
							json += line;
							line = br.readLine();
						}

						JSONObject jo = new JSONObject(json);

						bmp = BitmapFactory.decodeStream((InputStream) new URL(jo.getJSONObject("data").getString("url")).getContent());
						// The greeting is set only if the picture also loads; a picture failure
						// leaves the text null.
						text = "Utente connesso: " + user;
					} catch (Exception e) {
						Log.d("TAG", "Loading Picture FAILED");
						e.printStackTrace();
					}

				} else {
					// A Twitter-linked user gets the profile image by Twitter user id and is
					// greeted by screen name even if the image fails.
					if (utente != null && ParseTwitterUtils.isLinked(utente)) {
						try {
							String imageTwitter = "https://api.twitter.com/1/users/profile_image?id=" + ParseTwitterUtils.getTwitter().getUserId() + "&size=bigger";

							bmp = BitmapFactory.decodeStream((InputStream) new URL(imageTwitter).getContent());
						} catch (Exception e) {
							e.printStackTrace();
						}
						text = "Utente connesso: " + ParseTwitterUtils.getTwitter().getScreenName();
					} else if (utente == null || utente.get("username") == null) {

						// The settings screen is opened on the UI thread, and the rest of the
						// loading is skipped.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Intent i = new Intent(getBaseContext(), SettingActivity.class);

								startActivity(i);
							}
						});

						pd.dismiss();
						return;

					} else {
						text = "Utente connesso: " + utente.get("username").toString();
					}
				}

				// Final copies so the UI runnable at the end can read them.
				final String text2 = text;
				final Bitmap bmp2 = bmp;

				
				// City and occupation are kept as object ids of the records they point to; a
				// missing pointer keeps the previous id.
				ParseObject po = utente.getParseObject("city");
				
				if(po != null){					
					Free4UApplication.citta = po.getObjectId();
				}
				
				po = utente.getParseObject("occupation");
				
				if(po != null){					
					Free4UApplication.impiego = po.getObjectId();
				}
					
				// Overwrites the shared birth date, with null if the record has none.
				Free4UApplication.nascita = utente.getDate("birthDate");
				
				// A stored radius of 0 or less keeps the current value, for example the 999 km
				// default.
				if(utente.getDouble("searchRadius") > 0)
					Free4UApplication.distanzakm = utente.getDouble("searchRadius");
				
				
				// Widgets are updated through post because this code runs on the worker thread.
				sbKm.post(new Runnable() {					
					@Override
					public void run() {
						sbKm.setProgress((int) Free4UApplication.distanzakm);
					}
				});	
				
				// Queued after the progress update on the same UI thread, so the label reads the
				// new position.
				tvSeek.post(new Runnable() {					
					@Override
					public void run() {
						tvSeek.setText(getResources().getString(R.string.seek_distanza) + " " + sbKm.getProgress() + " Km");
					}
				});
				
				Free4UApplication.email = utente.getEmail();

				// The birth date field is filled only when a birth date exists; the email field always.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						EditText dp = (EditText) findViewById(R.id.dpDataNascita);
						if (Free4UApplication.nascita != null)
							dp.setText(sdf.format(Free4UApplication.nascita));
						EditText em = (EditText) findViewById(R.id.etEmail);
						em.setText(Free4UApplication.email);
					}
				});

				// Both lists come from a cache up to one hour old; if either query fails, neither
				// spinner is filled.
				try {
					ParseQuery pq = new ParseQuery("Cities");
					pq.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
					pq.setMaxCacheAge(60 * 60000);
					final List<ParseObject> cities = pq.find();
					pq = new ParseQuery("Occupation");
					pq.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
					pq.setMaxCacheAge(60 * 60000);
					pq.include("name");
					final List<ParseObject> occupations = pq.find();

					final Spinner spinCities = (Spinner) findViewById(R.id.spCities);

					spinCities.post(new Runnable() {
						@Override
						public void run() {
							List<ListItem> items = new ArrayList<ListItem>();
							// i counts the index of each added item, and pos stays -1 when no city
							// matches the stored id, so the spinner's default first entry remains
							// selected.
							int pos = -1;
							int i = -1;
							for (ParseObject po : cities) {
								items.add(new ListItem(po, "name"));
								i++;
								if (po.getObjectId().equals(Free4UApplication.citta))
									pos = i;
							}
							ArrayAdapter<ListItem> saa = new ArrayAdapter<ListItem>(UtenteCollegatoActivity.this, android.R.layout.simple_spinner_dropdown_item, items);
							spinCities.setAdapter(saa);
							if (pos >= 0)
								spinCities.setSelection(pos);
						}
					});

					final Spinner spinOccupations = (Spinner) findViewById(R.id.spOccupations);

					spinOccupations.post(new Runnable() {
						@Override
						public void run() {
							// Same matching as for cities, against the stored occupation id.
							List<ListItem> items = new ArrayList<ListItem>();
							int pos = -1;
							int i = -1;
							for (ParseObject po : occupations) {
								items.add(new ListItem(po, "name"));
								i++;
								if (po.getObjectId().equals(Free4UApplication.impiego))
									pos = i;
							}
							ArrayAdapter<ListItem> saa = new ArrayAdapter<ListItem>(UtenteCollegatoActivity.this, android.R.layout.simple_spinner_dropdown_item, items);
							spinOccupations.setAdapter(saa);
							if (pos >= 0)
								spinOccupations.setSelection(pos);
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}

				// The dialog closes before the greeting and picture are shown.
				pd.dismiss();

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						tvUtente.setText(text2);
						ivUser.setImageBitmap(bmp2);
					}
				});

			}
		}).start();

		btnEsci.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ParseUser.logOut();
				Intent i = new Intent(getBaseContext(), SettingActivity.class);
				startActivity(i);
			}
		});

	}

	@Override
	protected void onStop() {
		// The profile is saved every time the screen stops, so edits persist without pressing
		// Done.
		saveUtente();
		super.onStop();
	}

	@Override
	public void onBackPressed() {

		// CLEAR_TOP finishes the activities above an existing FreePonActivity, and NO_HISTORY
		// keeps it out of the back stack once it is left.
		Intent i = new Intent(getBaseContext(), FreePonActivity.class);
		i.addFlags(android.content.Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);

	}

	private ImageView ivUser;

	/**
	 * user, email, sesso, birthDate and facebookId are filled only from the Facebook profile;
	 * saveUtente() uses email, sesso and birthDate as fallbacks.
	 */
	private String user;

	private String email;

	private String sesso;

	private String birthDate;

	private String facebookId;

	/**
	 * The latest allowed date is the one already in the field, or now when the field is empty or
	 * unreadable. OK writes the pick as dd/MM/yyyy, for example day 5, month index 2 and year 1990
	 * give 05/03/1990 since months count from 0, then moves focus to email so the next focus on
	 * the date field opens the picker again.
	 */
	public void setDate(View v) {
		TextView tv = (TextView) v;
		final DatePicker dp = new DatePicker(this);
		try {
			dp.setMaxDate(sdf.parse("" + tv.getText()).getTime());
		} catch (Exception e1) {
			dp.setMaxDate(System.currentTimeMillis());
		}
		dp.setCalendarViewShown(false);
		new AlertDialog.Builder(this).setTitle(R.string.app_name).setView(dp).setCancelable(true).setPositiveButton("ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String data = String.format("%02d/%02d/%04d", dp.getDayOfMonth(), dp.getMonth() + 1, dp.getYear());
				((EditText) findViewById(R.id.dpDataNascita)).setText(data);
				findViewById(R.id.etEmail).requestFocus();
			}
		}).show();
	}

	/**
	 * Copies the shared profile fields into the current Parse user and saves it synchronously on a
	 * new thread; any exception is swallowed.
	 */
	void saveUtente() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					ParseUser utente = ParseUser.getCurrentUser();

					utente.put("searchRadius", Free4UApplication.distanzakm);

					// When the form gave no date, the Facebook birthday string is tried, and it
					// parses only if it matches dd/MM/yyyy.
					if (Free4UApplication.nascita == null)
						try {
							SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
							Free4UApplication.nascita = sdf.parse(birthDate);
						} catch (Exception e) {
						}
					
					if (Free4UApplication.nascita != null)
						utente.put("birthDate", Free4UApplication.nascita);
					if (sesso != null)
						utente.put("gender", sesso);

					// A blank email falls back to the one read from Facebook.
					if(Free4UApplication.email == null || Free4UApplication.email.trim().length() == 0)
						Free4UApplication.email = UtenteCollegatoActivity.this.email;
					
					// Parse refuses a null value: a field with none is left as stored.
					if (Free4UApplication.email != null)
						utente.setEmail(Free4UApplication.email);

					// Builds a pointer from the object id alone, and attaches it only when an id
					// is set.
					ParseObject po = ParseObject.createWithoutData("Cities", Free4UApplication.citta);
					if (Free4UApplication.citta != null)
						utente.put("city", po);

					po = ParseObject.createWithoutData("Occupation", Free4UApplication.impiego);
					if (Free4UApplication.impiego != null)
						utente.put("occupation", po);

					utente.save();
				} catch (Exception e) {
				}
			}
		}).start();
	}

}
