/*
 * Tests the near-me screen's list, map markers and address search against the seeded data, with
 * Geocoder answered by SearchTest.Gazetteer. The search centre lives in the statics
 * Free4UApplication.latSearch and longSearch. A chosen address sets them, and setUp and tearDown
 * zero them, which leaves the screen centred on TestSupport's GPS fix. nearMe opens the screen and
 * waits for its adapter. rows, text and marker then read what the screen drew, finding markers by
 * content description. Row and marker taps are followed by polling for the next started activity.
 */
package com.welmevo.free4u;

import static com.welmevo.free4u.TestSupport.open;
import static com.welmevo.free4u.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.parse.ParseUser;
import com.welmevo.free4u.activities.DettaglioFreePonPackActivity;
import com.welmevo.free4u.activities.VicinoaMeActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The offers near the user or near a searched address, on the list and the map. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchTest.Gazetteer.class)
public class VicinoaMeTest {

	@Before
	public void setUp() {
		TestSupport.startApp();
		// The chained assignment zeroes both; with zero the list centres on the GPS fix, as the
		// "Me" marker checks below show.
		Free4UApplication.latSearch = Free4UApplication.longSearch = 0;
	}

	@After
	public void tearDown() {
		// Zeroed again so a centre chosen by a search does not carry into tests of other classes
		// that share these statics.
		Free4UApplication.latSearch = Free4UApplication.longSearch = 0;
	}

	/** Opens the screen and waits for the offers' list. */
	private static VicinoaMeActivity nearMe() {
		VicinoaMeActivity a = open(VicinoaMeActivity.class, null);
		// The adapter is set only after the background query returns.
		waitUntil(() -> list(a).getAdapter() != null);
		return a;
	}

	private static ListView list(VicinoaMeActivity a) {
		return a.findViewById(R.id.lvFreePonVicinoAMe);
	}

	/** Each row as "shop | title | address city - distance". */
	private static List<String> rows(VicinoaMeActivity a) {
		ListView lv = list(a);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++) {
			// getView with no recycled view inflates a fresh row for every position, so rows that
			// are not laid out are read too.
			View r = lv.getAdapter().getView(i, null, lv);
			// The third view already holds address, city and distance, so a row reads "shop |
			// title | address city - distance".
			rows.add(text(r, R.id.tvNomeLocaleVicinoAMe) + " | " + text(r, R.id.tvTitolo) + " | " + text(r, R.id.tvDistanzaVicinoAMe));
		}
		return rows;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static View marker(VicinoaMeActivity a, String title) {
		ArrayList<View> found = new ArrayList<View>();
		// Finds views whose content description contains the title; requiring exactly one also
		// proves that a title does not have two markers.
		a.findViewById(R.id.mapviewVicinoaMe).findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		assertEquals(title, 1, found.size());
		return found.get(0);
	}

	private static Dialog search(VicinoaMeActivity a, String address) {
		EditText ed = a.findViewById(R.id.edText);
		ed.setText(address);
		// Sending IME_ACTION_SEARCH runs the search the keyboard's search key would.
		ed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void listsAvailablePacksNearestFirstAndMarksTheShops() {
		VicinoaMeActivity a = nearMe();
		List<String> rows = rows(a);
		// Distances are in metres with one decimal, nearest first; Caffe Duomo is 125.0 Mt from
		// the fix.
		assertEquals("Caffe Duomo | Free espresso | Piazza del Duomo 1 Milan  - 125.0 Mt", rows.get(0));
		assertEquals("Pizzeria Brera | Free margherita pizza | Via Brera 12 Milan  - 881.0 Mt", rows.get(1));
		// Gelateria Sempione's pack has nothing left: on the map, not in the list.
		assertFalse(rows.toString(), rows.toString().contains("Gelateria Sempione"));
		// The marker view's tag holds the map Marker, whose position is the centre the screen
		// used.
		Marker me = (Marker) marker(a, "Me").getTag();
		assertEquals(TestSupport.LAT, me.getPosition().latitude, 1e-9);
		// Every listed shop gets a marker, as does Gelateria Sempione, which the list leaves out.
		for (String shop : new String[] { "Caffe Duomo", "Pizzeria Brera", "Libreria Navigli", "Gelateria Sempione" })
			marker(a, shop);
	}

	@Test
	public void rowTapChecksTheUsersAvailabilityAndOpensTheDetail() throws Exception {
		// Signing in first lets the row tap check this user's FreePons of the pack.
		ParseUser.logIn(TestSupport.USER, TestSupport.PASSWORD);
		VicinoaMeActivity a = nearMe();
		shadowOf(list(a)).performItemClick(0);
		// peekNextStartedActivity leaves the intent queued, so the next line can take it.
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(DettaglioFreePonPackActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("packCaffe1", i.getStringExtra("objectId"));
		assertEquals("Free espresso", i.getStringExtra("title"));
		assertEquals("Caffe Duomo", i.getStringExtra("nomelocale"));
		assertEquals("125.0 Mt", i.getStringExtra("distanza"));
		// The extras repeat the tapped row's pack, title, shop and distance as the list showed
		// them.
		assertEquals("1234", i.getStringExtra("pin"));
		// mario already holds an active FreePon of this pack.
		assertEquals(Boolean.FALSE, i.getExtras().get("downloadFreeponPack"));
		assertNull(i.getStringExtra("err"));
		// The tap also stores the tapped shop in the shared Free4UApplication.sw.
		assertEquals("shopDuomo1", Free4UApplication.sw.getObjectIdShop().getObjectId());
	}

	@Test
	public void signedOutRowTapOpensTheDetailWithTheCheckError() {
		VicinoaMeActivity a = nearMe();
		shadowOf(list(a)).performItemClick(1);
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("packPizza1", i.getStringExtra("objectId"));
		// Signed out, the tap still opens the detail; the check's result travels in err instead of
		// downloadFreeponPack.
		assertEquals("-4", i.getStringExtra("err"));
		assertNull(i.getExtras().get("downloadFreeponPack"));
	}

	@Test
	public void addressSearchShowsOffersAroundTheChosenMatchAndPosizioneComesBack() {
		VicinoaMeActivity a = nearMe();
		Dialog d = search(a, "Via Brera");
		ListView matches = d.findViewById(R.id.lvCercaDialog);
		shadowOf(matches).populateItems();
		// "Via Brera" matches two Gazetteer rows; the Milan one comes first.
		assertEquals(2, matches.getCount());
		assertEquals("Via Brera 12, 20121 Milano MI", text(matches.getChildAt(0), R.id.tvAddress));
		// Choosing a match closes the dialog and restarts this screen around the chosen point.
		shadowOf(matches).performItemClick(0);
		assertFalse(d.isShowing());
		assertEquals(VicinoaMeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// The restart is opened by hand and reads the centre the choice left in the statics.
		VicinoaMeActivity around = nearMe();
		List<String> rows = rows(around);
		// The chosen point is 45.4720, 9.1880, which is where Pizzeria Brera stands, so its
		// distance is 0.0 Mt and it comes first.
		assertEquals("Pizzeria Brera | Free margherita pizza | Via Brera 12 Milan  - 0.0 Mt", rows.get(0));
		assertTrue(rows.get(1), rows.get(1).startsWith("Caffe Duomo | "));
		assertEquals(45.4720, ((Marker) marker(around, "Me").getTag()).getPosition().latitude, 1e-9);

		// btnPosizione restarts the screen around the GPS fix, so Caffe Duomo leads again and the
		// "Me" marker is back at LAT.
		around.findViewById(R.id.btnPosizione).performClick();
		assertEquals(VicinoaMeActivity.class.getName(), shadowOf(around).getNextStartedActivity().getComponent().getClassName());
		VicinoaMeActivity back = nearMe();
		assertTrue(rows(back).get(0).startsWith("Caffe Duomo | "));
		assertEquals(TestSupport.LAT, ((Marker) marker(back, "Me").getTag()).getPosition().latitude, 1e-9);
	}

	@Test
	public void addressSearchWithoutMatchesShowsNoListAndFailuresAreTold() {
		VicinoaMeActivity a = nearMe();
		// With no match a dialog still appears, but without the matches list.
		assertNull(search(a, "Piazza Inesistente").findViewById(R.id.lvCercaDialog));
		// A failing service is reported with a toast, not a dialog.
		search(a, "fail");
		assertEquals("Servizio di ricerca non disponibile", ShadowToast.getTextOfLatestToast());
		// With no active network, the app reports the missing connection before searching.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		search(a, "Via Brera");
		assertEquals(a.getString(R.string.connessione_server), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.lvCercaDialog));
	}

	@Test
	public void shopMarkerTapOffersNavigationToThatShop() {
		VicinoaMeActivity a = nearMe();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The user's own marker opens no dialog, so the latest alert is unchanged.
		marker(a, "Me").performClick();
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
		// Each shop with the latitude,longitude its navigation intent must carry.
		String[][] shops = { { "Caffe Duomo", "45.4641,9.1916" }, { "Pizzeria Brera", "45.472,9.188" } };
		for (String[] shop : shops) {
			marker(a, shop[0]).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a.getString(R.string.activate_maps), shadowOf(d).getMessage().toString());
			// The positive button starts navigation to the tapped shop's coordinates.
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
			Intent nav = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, nav.getAction());
			assertEquals("google.navigation:q=" + shop[1], nav.getDataString());
			// The dialog names the tapped shop.
			assertEquals(shop[0], shadowOf(d).getTitle().toString());
		}
	}

	@Test
	public void aLanguageWithoutTextsListsTheEnglishOnes() {
		// The seed has no French texts, so titles and descriptions fall back to English.
		Locale.setDefault(Locale.FRENCH);
		VicinoaMeActivity a = nearMe();
		assertEquals("Caffe Duomo | Free espresso | Piazza del Duomo 1 Milan  - 125.0 Mt", rows(a).get(0));
		Map<?, ?> item = (Map<?, ?>) list(a).getItemAtPosition(0);
		// Each list item is a map of the row's fields, including the image file name and the shop
		// description.
		assertEquals("http://images.example/partners/public/pack_caffe.png", item.get("filename"));
		assertEquals("<p>Historic bar on the Duomo square: coffee, croissants and aperitifs.</p>", item.get("descriptionShop"));
	}

	@Test
	public void rowOfAShopWithoutDescriptionOpensTheDetail() {
		VicinoaMeActivity a = nearMe();
		// the row as the list builds it for a shop with no description
		((Map<?, ?>) list(a).getItemAtPosition(0)).remove("descriptionShop");
		shadowOf(list(a)).performItemClick(0);
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		// The tap still opens the pack's detail without a shop description.
		assertEquals("packCaffe1", shadowOf(a).getNextStartedActivity().getStringExtra("objectId"));
	}

	@Test
	public void addressWestOfGreenwichIsTheSearchCentre() {
		// Lisbon, as a chosen match sets it: no shop within the radius
		Free4UApplication.latSearch = 38.7223;
		// A negative longitude, west of Greenwich, must stay the centre as given.
		Free4UApplication.longSearch = -9.1393;
		// nearMe is not used: with no shop in range the screen shows the no_freepon alert instead.
		VicinoaMeActivity a = open(VicinoaMeActivity.class, null);
		assertEquals(38.7223, ((Marker) marker(a, "Me").getTag()).getPosition().latitude, 1e-9);
		String none = a.getString(R.string.no_freepon);
		// Polls until the latest alert shows the no_freepon text.
		waitUntil(() -> none.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}
}
