/*
 * Runs the FreePon list, the list adapter and the shop-type list against the seeded Milan data.
 * rows waits for an adapter and builds each row with getView and no recycled view, and text reads
 * one TextView of a row. The first test checks the filtered, distance-ordered list and the extras
 * a row tap sends to the detail screen. The next two build single-pack adapter rows to test the
 * availability-text and distance-format boundaries.
 */
package com.welmevo.free4u;

import static com.welmevo.free4u.TestSupport.open;
import static com.welmevo.free4u.TestSupport.startApp;
import static com.welmevo.free4u.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.welmevo.free4u.activities.CondizioniUtilizzoActivity;
import com.welmevo.free4u.activities.DettaglioFreePonPackActivity;
import com.welmevo.free4u.activities.FreePonActivity;
import com.welmevo.free4u.activities.ShopTypeActivity;
import com.welmevo.free4u.components.FreePonListAdapter;
import com.welmevo.free4u.dto.Avaibility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The FreePon list and the shops with offers, and the list's availability and distance rules. */
@RunWith(RobolectricTestRunner.class)
public class FreePonListTest {

	/**
	 * Reads a row's TextView as a plain String, so assertEquals compares it against String
	 * literals and not CharSequence spans.
	 */
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Waits for the list's adapter and returns its rows' views. */
	static List<View> rows(ListView lv) {
		// The adapter is set only after the background query returns, so reading it earlier would
		// throw a NullPointerException.
		waitUntil(() -> lv.getAdapter() != null);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			rows.add(lv.getAdapter().getView(i, null, lv));
		return rows;
	}

	@Test
	public void listShowsAvailablePacksNearestFirstAndOpensTheDetail() throws Exception {
		startApp();
		// Loads the availability levels before the list opens, so the tvDisponibile texts below
		// have levels to match against.
		new Avaibility("Avaibility").getAvaibility(); // as the Splash does
		FreePonActivity a = open(FreePonActivity.class, null);
		ListView lv = (ListView) a.findViewById(R.id.lvFreePon);
		List<View> rows = rows(lv);

		// the sold-out ice cream and the expired croissant pack are absent
		assertEquals(3, rows.size());
		// Expected rows in adapter order, which is nearest first: 125 m, then 881 m, then 1.6 km.
		String[][] expected = { { "Caffe Duomo", "Piazza del Duomo 1 - Milan", "125.0 Mt", "Available" },
				{ "Pizzeria Brera", "Via Brera 12 - Milan", "881.0 Mt", "Limited availability" },
				{ "Libreria Navigli", "Ripa di Porta Ticinese 7 - Milan", "1.6 Km", "Last few left" } };
		for (int i = 0; i < 3; i++) {
			View row = rows.get(i);
			assertEquals(expected[i][0], text(row, R.id.tvNomeLocale));
			assertEquals(expected[i][1], text(row, R.id.tvIndirizzo));
			assertEquals(expected[i][2], text(row, R.id.tvDistanza));
			assertEquals(expected[i][3], text(row, R.id.tvDisponibile));
		}
		// the exception "Coffee week" replaces the espresso pack's total 100 with 50
		ParseObject caffe = (ParseObject) lv.getAdapter().getItem(0);
		assertEquals(50, caffe.getInt("freePonTotal"));
		// disponibilita is derived from the replaced total, here 50 minus the downloaded count,
		// and not from the pack's stored 100.
		assertEquals(50 - caffe.getInt("freePonDownloaded"), caffe.getInt("disponibilita"));

		// Robolectric's performItemClick needs the child views laid out, so populateItems fills
		// them first.
		shadowOf(lv).populateItems();
		// Position 1 is the Pizzeria Brera row, so the started intent must carry packPizza1 and
		// shopBrera1.
		shadowOf(lv).performItemClick(1);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(DettaglioFreePonPackActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("packPizza1", detail.getStringExtra("objectId"));
		assertEquals("shopBrera1", detail.getStringExtra("shopId"));
		assertEquals("freepon", detail.getStringExtra("freepon"));
		// Defaults are set opposite to the expected value, so a missing extra fails instead of
		// passing by default.
		assertFalse(detail.getBooleanExtra("vetrina", true));
		assertEquals(null, detail.getStringExtra("tagId"));
	}

	/** A row of the list adapter for a pack with the given count, at the given distance north of the fix. */
	private static View row(android.app.Activity a, int available, double km) {
		ParseObject city = new ParseObject("Cities");
		city.put("EN", "Milan");
		ParseObject shop = new ParseObject("Shops");
		shop.put("name", "Shop");
		shop.put("address", "Street 1");
		shop.put("city", city);
		// Puts the shop due north of the fix: km / 6371.0 is the angle in radians and toDegrees
		// turns it into a latitude offset, so 1 km adds about 0.009 degrees while the longitude
		// stays the same.
		shop.put("position", new ParseGeoPoint(TestSupport.LAT + Math.toDegrees(km / 6371.0), TestSupport.LON));
		ParseObject pack = new ParseObject("FreePonPack");
		pack.put("shop", shop);
		// The total, expired and downloaded counts are set relative to available, which the test
		// treats as the pack's count.
		pack.put("freePonTotal", available + 3);
		pack.put("freePonExpired", 1);
		pack.put("freePonDownloaded", 4);
		// Each call builds its own one-pack adapter, so no row depends on the seeded packs.
		return new FreePonListAdapter(a, Arrays.asList(pack)).getView(0, null, new ListView(a));
	}

	@Test
	public void availabilityTextIsTheFirstLevelAboveTheCount() throws Exception {
		startApp();
		// Only this test needs the availability levels; the distance test reads tvDistanza alone
		// and skips them.
		new Avaibility("Avaibility").getAvaibility();
		CondizioniUtilizzoActivity a = open(CondizioniUtilizzoActivity.class, null);
		// Counts sit on both sides of each level boundary (1, 5, 20, 100), so a count equal to a
		// level's minimum gets the next level's text, and 150, above every level, still reads
		// Available.
		int[] counts = { 0, 1, 4, 5, 19, 20, 99, 150 };
		String[] texts = { "Sold out", "Last few left", "Last few left", "Limited availability", "Limited availability", "Available", "Available",
				"Available" };
		for (int i = 0; i < counts.length; i++)
			assertEquals("count " + counts[i], texts[i], text(row(a, counts[i], 1), R.id.tvDisponibile));
	}

	@Test
	public void distanceIsShownInMetresBelowOneKmElseInTenthsOfKm() throws Exception {
		startApp();
		CondizioniUtilizzoActivity a = open(CondizioniUtilizzoActivity.class, null);
		// 0.9996 km expects "1.0 Km", not a metre value, and 3.26 km rounds to "3.3 Km", so
		// kilometres are shown with one decimal.
		double[] km = { 0.05, 0.35, 0.9996, 1.04, 3.26, 12 };
		String[] texts = { "50.0 Mt", "350.0 Mt", "1.0 Km", "1.0 Km", "3.3 Km", "12.0 Km" };
		for (int i = 0; i < km.length; i++)
			assertEquals(km[i] + " km", texts[i], text(row(a, 50, km[i]), R.id.tvDistanza));
	}

	/**
	 * Gelateria Sempione appears here though its sold-out pack is absent from the FreePon list, so
	 * this screen keeps a shop with an active pack whatever its count.
	 */
	@Test
	public void shopTypeListsShopsWithAnActivePackAndTheirDistance() {
		startApp();
		ShopTypeActivity a = open(ShopTypeActivity.class, null);
		List<View> rows = rows((ListView) a.findViewById(R.id.lvShop));
		// Rows are collected into a map keyed by shop name, so the check ignores the order of the
		// shop list.
		Map<String, String> shown = new HashMap<String, String>();
		for (View row : rows)
			shown.put(text(row, R.id.tvNomeLocale), text(row, R.id.tvDistanza));
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("Caffe Duomo", "125.0 Mt");
		expected.put("Pizzeria Brera", "881.0 Mt");
		expected.put("Libreria Navigli", "1.6 Km");
		expected.put("Gelateria Sempione", "1.9 Km");
		assertEquals(expected, shown);
	}
}
