/*
 * Tests the showcase screen against the seeded development data, reading list rows with
 * FreePonListTest's rows and text helpers. openTag taps a tag, checks that the started
 * FreePonActivity intent carries the tag id and the vetrina flag, opens that activity by hand and
 * collects its shop names. The first test walks from the tag list to a tag's shops and then to one
 * shop's detail. The second test checks the tag order when the device language has no names.
 */
package com.welmevo.free4u;

import static com.welmevo.free4u.FreePonListTest.rows;
import static com.welmevo.free4u.FreePonListTest.text;
import static com.welmevo.free4u.TestSupport.open;
import static com.welmevo.free4u.TestSupport.startApp;
import static com.welmevo.free4u.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.welmevo.free4u.activities.DettaglioFreePonPackActivity;
import com.welmevo.free4u.activities.FreePonActivity;
import com.welmevo.free4u.activities.VetrinaActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The showcase's tags, the shops of a tag, the detail of a shop. */
@RunWith(RobolectricTestRunner.class)
public class VetrinaTest {

	/** Taps the tag at the position and returns the shop names the tag-mode list shows, and its activity. */
	private static FreePonActivity openTag(VetrinaActivity v, ListView tags, int position, String tagId, List<String> names) {
		// Position counts rows in the tag list as sorted by the screen.
		shadowOf(tags).performItemClick(position);
		Intent i = shadowOf(v).getNextStartedActivity();
		assertEquals(FreePonActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(tagId, i.getStringExtra("tagId"));
		assertTrue(i.getBooleanExtra("vetrina", false));
		// Robolectric only records the start, so the intent is opened here to build the tag-mode
		// list.
		FreePonActivity list = open(FreePonActivity.class, i);
		for (View row : rows((ListView) list.findViewById(R.id.lvFreePon)))
			names.add(text(row, R.id.tvNomeLocale));
		return list;
	}

	@Test
	public void tagsByNameOpenTheirShopsAndAShopsDetail() {
		startApp();
		VetrinaActivity v = open(VetrinaActivity.class, null);
		ListView tags = (ListView) v.findViewById(R.id.lvTags);
		List<String> tagNames = new ArrayList<String>();
		for (View row : rows(tags))
			tagNames.add(text(row, R.id.tvNomeLocale));
		// Tags appear sorted by name.
		assertEquals(Arrays.asList("Culture", "Food and drink", "Sweets"), tagNames);
		// populateItems lays out the rows so performItemClick can find the row at a position.
		shadowOf(tags).populateItems();

		// one row per shop of a live showcase, nearest first (Caffe Duomo's showcase under Sweets has ended)
		List<String> food = new ArrayList<String>(), sweets = new ArrayList<String>();
		// Position 1 is Food and drink in the order checked above; its list is kept for the detail
		// tap below.
		FreePonActivity list = openTag(v, tags, 1, "tagCibo001", food);
		assertEquals(Arrays.asList("Caffe Duomo", "Pizzeria Brera", "Gelateria Sempione"), food);
		openTag(v, tags, 2, "tagDolci01", sweets);
		assertEquals(Arrays.asList("Gelateria Sempione"), sweets);

		ListView lv = (ListView) list.findViewById(R.id.lvFreePon);
		shadowOf(lv).populateItems();
		// Row 1 is Pizzeria Brera in the order just checked.
		shadowOf(lv).performItemClick(1);
		Intent i = shadowOf(list).getNextStartedActivity();
		assertEquals(DettaglioFreePonPackActivity.class.getName(), i.getComponent().getClassName());
		// In shop mode the detail receives a shopId and the tag, and no pack objectId.
		assertNull(i.getStringExtra("objectId"));
		assertEquals("shopBrera1", i.getStringExtra("shopId"));
		assertEquals("tagCibo001", i.getStringExtra("tagId"));
		assertTrue(i.getBooleanExtra("vetrina", false));

		// the detail in shop mode: the shop's texts, no pack description
		DettaglioFreePonPackActivity d = open(DettaglioFreePonPackActivity.class, i);
		TextView shop = (TextView) d.findViewById(R.id.tvNomeLocale);
		// The shop's texts arrive in the background, so the name is awaited before the other
		// fields are read.
		waitUntil(() -> "Pizzeria Brera".equals(shop.getText().toString()));
		assertEquals("Via Brera 12 - Milan - Italia", ((TextView) d.findViewById(R.id.tvIndirizzo)).getText().toString());
		assertEquals(View.GONE, d.findViewById(R.id.tvDescrizione).getVisibility());
	}

	@Test
	public void tagsWithoutTheDevicesLanguageAreSortedByTheirEnglishNames() {
		startApp();
		// The seeded tags have no French names, so the order must follow the English ones.
		Locale.setDefault(Locale.FRENCH);
		ListView tags = (ListView) open(VetrinaActivity.class, null).findViewById(R.id.lvTags);
		// The adapter is set only once the tags come back from the server.
		waitUntil(() -> tags.getAdapter() != null);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < tags.getCount(); i++)
			names.add(((ParseObject) tags.getItemAtPosition(i)).getParseObject("name").getString("EN"));
		assertEquals(Arrays.asList("Culture", "Food and drink", "Sweets"), names);
	}
}
