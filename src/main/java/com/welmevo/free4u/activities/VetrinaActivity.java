/*
 * Shows a list of tags read from the Parse "Tags" class, sorted by their name in the device
 * language, and opens FreePonActivity for the tag the user taps. The click listener is registered
 * first, then a progress dialog is shown while the query runs in the background. The callback
 * sorts the results, installs a TagAdapter on the list and closes the dialog.
 */
package com.welmevo.free4u.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welmevo.free4u.R;
import com.welmevo.free4u.Utility;
import com.welmevo.free4u.components.TagAdapter;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class VetrinaActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vetrina);
		Utility.SetHeadertab(VetrinaActivity.this);
		Utility.SetTabBar(this, 3);
		
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Tags");
		// Including the "name" and "image" pointers fetches those related objects with each tag,
		// so the comparator and the adapter can read their fields without further requests.
		query.include("name");
		query.include("image");
		// A cached result is used when one exists and is younger than the max age (3600000 ms),
		// otherwise the query goes to the network.
		query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
		// CACHE EXPIRE AFTER 1 HOUR
		query.setMaxCacheAge(3600000 * 1);
		
		ListView lvTags = (ListView) findViewById(R.id.lvTags);
		lvTags.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {				
				
				// The cast requires the adapter to return the tag ParseObject for each row.
				ParseObject po = (ParseObject) parent.getItemAtPosition(position);
				String tagId = po.getObjectId();
				
				Intent intent = new Intent(VetrinaActivity.this, FreePonActivity.class);
				intent.putExtra("tagId", tagId);
				// The tag's objectId and a true "vetrina" flag are the only data handed to
				// FreePonActivity.
				intent.putExtra("vetrina", true);
				startActivity(intent);
			}
		});		

		// The dialog is dismissed at the end of the callback on every outcome, including an error
		// where objects is null.
		final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.download_incorso));
		
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e) {
				
				// On a null result no adapter is set, so the list stays empty.
				if (objects != null) {
					// The list is sorted in place before it is wrapped, so rows appear in name
					// order.
					Collections.sort(objects, new Comparator<ParseObject>() {
						public int compare(ParseObject lhs,
								ParseObject rhs) {
							
							// A language the tag names have no entry for sorts them by their English name.
							String lang = Locale.getDefault().getLanguage().toUpperCase();
							// The fallback is decided per compared pair: if either tag lacks the
							// language, for example "IT", both are compared by their "EN" name.
							if (lhs.getParseObject("name").getString(lang) == null || rhs.getParseObject("name").getString(lang) == null)
								lang = "EN";
							
							return lhs.getParseObject("name").getString(lang)
									.compareTo(rhs.getParseObject("name").getString(lang));
						}
					});
	
					ListAdapter adapter = new TagAdapter(VetrinaActivity.this, objects);
					lvTags.setAdapter(adapter);
				}
				progress.dismiss();
			}
		});
	}
}
