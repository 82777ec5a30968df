/*
 * Tests the large map, the shop detail and the shop gallery. Each test builds the intent extras a
 * screen reads, opens it and checks the texts it shows. Markers are found by content description,
 * and navigate taps one, checks the dialog that offers navigation, accepts it and returns the
 * started intent. The gallery check runs twice, once with the default locale and once with French.
 */
package com.welmevo.free4u;

import static com.welmevo.free4u.TestSupport.open;
import static com.welmevo.free4u.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.parse.ParseObject;
import com.welmevo.free4u.activities.DettaglioShopsActivity;
import com.welmevo.free4u.activities.GallerShopActivity;
import com.welmevo.free4u.activities.MappaEstesaActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The large map, the shop detail and the shop's gallery. */
@RunWith(RobolectricTestRunner.class)
public class MappeShopTest {

	@Before
	public void setUp() {
		// Every test starts the app first, since each screen reads the backend or
		// Free4UApplication.
		TestSupport.startApp();
	}

	/**
	 * Finds views under the map whose content description contains the title, and requires exactly
	 * one so a missing or duplicate marker fails here.
	 */
	private static View marker(Activity a, int mapId, String title) {
		ArrayList<View> found = new ArrayList<View>();
		a.findViewById(mapId).findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		assertEquals(title, 1, found.size());
		return found.get(0);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the marker, accepts the dialog (checking its title) and returns the navigation intent. */
	private static Intent navigate(Activity a, View marker, String title) {
		marker.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's title must be the tapped shop's name and its message the activate_maps
		// string.
		assertEquals(title, shadowOf(d).getTitle().toString());
		assertEquals(a.getString(R.string.activate_maps), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The navigation intent is started after the button press, so the test polls for it before
		// reading it.
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void largeMapShowsBothMarkersAndNavigatesToTheShop() {
		// The extras DettaglioFreePonPackActivity passes on a tap on its map.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MappaEstesaActivity.class);
		i.putExtra("nomelocale", "Libreria Navigli");
		i.putExtra("latitudine", 45.4530);
		i.putExtra("longitudine", 9.1780);
		MappaEstesaActivity a = open(MappaEstesaActivity.class, i);
		assertEquals("Libreria Navigli", text(a, R.id.tvTitolo));
		// Each marker view's tag holds its Marker, which gives the position drawn on the map.
		Marker me = (Marker) marker(a, R.id.mapviewVicinoaMe, "Me").getTag();
		// The "Me" marker sits at the TestSupport fix, so its longitude equals TestSupport.LON.
		assertEquals(TestSupport.LON, me.getPosition().longitude, 1e-9);
		Marker shop = (Marker) marker(a, R.id.mapviewVicinoaMe, "Libreria Navigli").getTag();
		assertEquals(45.4530, shop.getPosition().latitude, 1e-9);

		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		marker(a, R.id.mapviewVicinoaMe, "Me").performClick();
		// Tapping the user's own marker opens no dialog: the latest dialog is still the same
		// object as before.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		Intent nav = navigate(a, marker(a, R.id.mapviewVicinoaMe, "Libreria Navigli"), "Libreria Navigli");
		assertEquals(Intent.ACTION_VIEW, nav.getAction());
		// Coordinates print as Java doubles, so 45.4530 and 9.1780 appear as 45.453 and 9.178.
		assertEquals("google.navigation:q=45.453,9.178", nav.getDataString());
	}

	@Test
	public void shopDetailShowsTheShopItsMarkerAndOpensTheGallery() {
		// No screen starts it: these are the extras it reads.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DettaglioShopsActivity.class);
		i.putExtra("nomelocale", "Pizzeria Brera");
		i.putExtra("indirizzo", "Via Brera 12");
		i.putExtra("citta", "Milan");
		i.putExtra("nazione", "Italia");
		i.putExtra("sitoweb", "http://www.brera.example");
		i.putExtra("email", "info@brera.example");
		i.putExtra("description", "Neapolitan pizza baked in a wood-fired oven.");
		i.putExtra("position", "881.0 Mt");
		i.putExtra("lat", 45.4720);
		i.putExtra("longi", 9.1880);
		DettaglioShopsActivity a = open(DettaglioShopsActivity.class, i);
		assertEquals("Pizzeria Brera", text(a, R.id.tvNomeLocale));
		// Address, city and country are joined with single spaces into one line.
		assertEquals("Via Brera 12 Milan Italia", text(a, R.id.tvIndirizzo));
		assertEquals("http://www.brera.example", text(a, R.id.tvSiteWeb));
		assertEquals("info@brera.example", text(a, R.id.tvEmail));
		assertEquals("Neapolitan pizza baked in a wood-fired oven.", text(a, R.id.tvDescrizioneLocale));
		// The position extra is shown as given, after a "Distanza: " prefix.
		assertEquals("Distanza: 881.0 Mt", text(a, R.id.tvDistanza));
		Intent nav = navigate(a, marker(a, R.id.mapviewDettVicinoAMe, "Pizzeria Brera"), "Pizzeria Brera");
		assertEquals("google.navigation:q=45.472,9.188", nav.getDataString());

		a.findViewById(R.id.btnGallery).performClick();
		assertEquals(GallerShopActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void galleryShowsTheShopWindowImagesWithTheirDescriptions() {
		assertGalleryOfLibreriaNavigli();
	}

	/** A device language with no texts of its own (French) gets the English ones. */
	@Test
	public void galleryFallsBackToEnglish() {
		// The default Locale is JVM-wide, so it is restored in finally to keep later tests on the
		// device language.
		Locale device = Locale.getDefault();
		Locale.setDefault(Locale.FRENCH);
		try {
			assertGalleryOfLibreriaNavigli();
		} finally {
			Locale.setDefault(device);
		}
	}

	private static void assertGalleryOfLibreriaNavigli() {
		// The shop as the list screens leave it for the gallery.
		Free4UApplication.sw.setObjectIdShop(ParseObject.createWithoutData("Shops", "shopNavig1"));
		GallerShopActivity a = open(GallerShopActivity.class, null);
		ViewGroup gallery = a.findViewById(R.id.llGallery);
		// Images are loaded in the background, so the test waits until both entries are added.
		waitUntil(() -> gallery.getChildCount() == 2);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			ViewGroup entry = (ViewGroup) gallery.getChildAt(i);
			// Each entry holds the image at child 0 and its caption at child 1.
			BitmapDrawable image = (BitmapDrawable) ((ImageView) entry.getChildAt(0)).getDrawable();
			assertNotNull(image.getBitmap());
			texts.add(((TextView) entry.getChildAt(1)).getText().toString());
		}
		// Captions are sorted because the entries may be added in either order.
		Collections.sort(texts);
		assertEquals("[Libreria Navigli: window 1, Libreria Navigli: window 2]", texts.toString());
	}
}
