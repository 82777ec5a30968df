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
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.parse.ParseUser;
import com.welmevo.free4u.activities.CondizioniUtilizzoActivity;
import com.welmevo.free4u.activities.DettaglioFreePonPackActivity;
import com.welmevo.free4u.activities.EncoderActivity;
import com.welmevo.free4u.activities.MappaEstesaActivity;
import com.welmevo.free4u.activities.SettingActivity;
import com.welmevo.free4u.dto.FreePonPack;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Robolectric tests of the pack detail against the seeded server data: texts, gallery, conditions,
 * map, share and the Download and Use buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class DettaglioFreePonTest {

	/** Opens the detail of a pack as FreePonActivity does and waits until it shows. */
	static ActivityController<DettaglioFreePonPackActivity> detail(String packId, String shopId) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DettaglioFreePonPackActivity.class);
		i.putExtra("objectId", packId);
		i.putExtra("shopId", shopId);
		i.putExtra("vetrina", false);
		i.putExtra("freepon", "freepon");
		ActivityController<DettaglioFreePonPackActivity> c = Robolectric.buildActivity(DettaglioFreePonPackActivity.class, i).setup();
		// The detail fills its views once its queries answer, so wait for the title.
		waitUntil(() -> text(c.get(), R.id.tvTitolo).length() > 0);
		return c;
	}

	static DettaglioFreePonPackActivity openPack(String packId, String shopId) {
		return detail(packId, shopId).get();
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean shown(android.app.Activity a, int id) {
		// Both INVISIBLE and GONE count as not shown.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void detailShowsTextsGalleryConditionsMapAndShare() {
		TestSupport.startApp();
		// Set before opening, since the general conditions button shows this value.
		Free4UApplication.condizioneGenerali = "<h3>General conditions</h3><p>FreePons are free.</p>";
		DettaglioFreePonPackActivity a = openPack("packCaffe1", "shopDuomo1");

		// the active exception's texts replace the pack's
		assertEquals("Coffee week", text(a, R.id.tvTitolo));
		assertTrue(text(a, R.id.tvDescrizione).startsWith("This week 50 free coffees."));
		assertEquals("Caffe Duomo", text(a, R.id.tvNomeLocale));
		assertEquals("Piazza del Duomo 1 - Milan - Italia", text(a, R.id.tvIndirizzo));
		assertEquals("Telefono: +39 02 1234567", text(a, R.id.tvPhone));
		assertEquals("Sito web: http://www.duomo.example", text(a, R.id.tvSiteWeb));
		assertTrue(text(a, R.id.tvDescrizioneLocale).startsWith("Historic bar on the Duomo square"));

		// gallery: the exception's image, then the two shop windows; one dot each, the selected one black
		Gallery gallery = a.findViewById(R.id.gallery);
		// One exception image plus two shop window images.
		assertEquals(3, gallery.getAdapter().getCount());
		assertTrue(((String) gallery.getAdapter().getItem(0)).endsWith("/exc_caffe.png"));
		assertTrue(((String) gallery.getAdapter().getItem(2)).endsWith("/win_duomo_2.png"));
		LinearLayout dots = a.findViewById(R.id.image_count);
		assertEquals(3, dots.getChildCount());
		// Selecting position 1 turns its dot black and leaves the others gray.
		gallery.getOnItemSelectedListener().onItemSelected(gallery, null, 1, 1);
		assertEquals(Color.GRAY, ((TextView) dots.getChildAt(0)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) dots.getChildAt(1)).getCurrentTextColor());

		// both conditions buttons open the conditions screen with their HTML
		a.findViewById(R.id.btnCondizioniGenerali).performClick();
		assertEquals(Free4UApplication.condizioneGenerali, shownHtml(shadowOf(a).getNextStartedActivity()));
		a.findViewById(R.id.btnCondizioniUtilizzo).performClick();
		assertEquals("<p>One FreePon per person, valid until it expires.</p>", shownHtml(shadowOf(a).getNextStartedActivity()));

		// map: "Me" and the shop marker; a tap opens the large map on the shop
		MapView map = a.findViewById(R.id.mapview);
		ArrayList<View> me = new ArrayList<>();
		map.findViewsWithText(me, "Me", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		assertEquals(1, me.size());
		assertEquals(2, ((LinearLayout) map.getChildAt(0)).getChildCount());
		map.performClick();
		Intent large = shadowOf(a).getNextStartedActivity();
		assertEquals(MappaEstesaActivity.class.getName(), large.getComponent().getClassName());
		assertEquals("Caffe Duomo", large.getStringExtra("nomelocale"));
		// Coordinates compared to within 1e-6 degrees.
		assertEquals(45.4641, large.getDoubleExtra("latitudine", 0), 1e-6);
		assertEquals(9.1916, large.getDoubleExtra("longitudine", 0), 1e-6);

		// Facebook share: nobody is signed in, so it ends quietly on the same screen
		a.findViewById(R.id.facebook).performClick();
		// Lets the main-thread work of the share run before checking that nothing started.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
	}

	private static String shownHtml(Intent i) {
		assertEquals(CondizioniUtilizzoActivity.class.getName(), i.getComponent().getClassName());
		CondizioniUtilizzoActivity c = open(CondizioniUtilizzoActivity.class, i);
		return shadowOf((WebView) c.findViewById(R.id.wvCondizioni)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void buttonsFollowLoginAndState() throws Exception {
		// signed out: Download only, and it leads to the login carrying the pack id
		TestSupport.startApp();
		DettaglioFreePonPackActivity a = openPack("packCaffe1", "shopDuomo1");
		assertTrue(shown(a, R.id.btnScaricaFreePon));
		assertFalse(shown(a, R.id.btnUsaFreePon));
		a.findViewById(R.id.btnScaricaFreePon).performClick();
		Intent login = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("packCaffe1", login.getStringExtra("idFreeponPack"));

		// mario holds an active FreePon of the pack: Use only
		ParseUser.logIn(TestSupport.USER, TestSupport.PASSWORD);
		// A new detail, opened after the login, picks up the signed-in user.
		a = openPack("packCaffe1", "shopDuomo1");
		assertFalse(shown(a, R.id.btnScaricaFreePon));
		assertTrue(shown(a, R.id.btnUsaFreePon));

		// a pack that is no longer active: neither
		a = openPack("packCorne1", "shopDuomo1");
		assertFalse(shown(a, R.id.btnScaricaFreePon));
		assertFalse(shown(a, R.id.btnUsaFreePon));
		// The usage conditions button is hidden as well.
		assertFalse(shown(a, R.id.btnCondizioniUtilizzo));
	}

	/** Use of a FreePon already held passes the id getFreeponOfPack answers. */
	@Test
	public void useOfAFreePonHeldFromBeforeCarriesItsId() throws Exception {
		// mario downloaded fpdCaffeA1 days ago and opens the offer again from the list
		TestSupport.startSignedIn();
		DettaglioFreePonPackActivity a = openPack("packCaffe1", "shopDuomo1");
		a.findViewById(R.id.btnUsaFreePon).performClick();
		Intent use = shadowOf(a).getNextStartedActivity();
		assertEquals(EncoderActivity.class.getName(), use.getComponent().getClassName());
		// The id of the FreePonDetail mario holds, not of the pack.
		assertEquals("fpdCaffeA1", use.getStringExtra("objectIdDetail"));
	}

	/** A used FreePon (status extra "D") offers neither Download nor Use. */
	@Test
	public void usedFreePonOffersNeitherButton() throws Exception {
		// the extras MyFreeponActivity passes for mario's used fpdLibroD1
		TestSupport.startSignedIn();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DettaglioFreePonPackActivity.class);
		i.putExtra("objectId", "packLibro1");
		i.putExtra("objectIdDetail", "fpdLibroD1");
		// "D" is the statusFlag of a used FreePon.
		i.putExtra("status", "D");
		i.putExtra("downloadFreeponPack", true);
		DettaglioFreePonPackActivity a = open(DettaglioFreePonPackActivity.class, i);
		waitUntil(() -> text(a, R.id.tvTitolo).length() > 0);
		assertFalse(shown(a, R.id.btnScaricaFreePon));
		assertFalse(shown(a, R.id.btnUsaFreePon));
	}

	private static void assertNoDialogShowing() {
		// getShownDialogs also lists dialogs already dismissed, so each one must have stopped
		// showing.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d.isShowing());
	}

	/** An unknown pack: the screen closes its progress dialog instead of failing with it open. */
	@Test
	public void unknownPackClosesTheProgressDialog() {
		TestSupport.startApp();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DettaglioFreePonPackActivity.class);
		i.putExtra("objectId", "noSuchPack");
		open(DettaglioFreePonPackActivity.class, i);
		// The latest dialog is the progress dialog the screen opened while loading.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** A pack without its own conditions, and an availability error with no message of its own. */
	@Test
	public void missingConditionsAndUnlistedErrorsFallBack() throws Exception {
		TestSupport.signUpFresh();
		Free4UApplication.condizioneGenerali = "<p>General</p>";
		DettaglioFreePonPackActivity a = openPack("packPizza1", "shopBrera1");
		// Private field read by reflection; without useConditions the button falls back to the
		// general conditions.
		Field f = DettaglioFreePonPackActivity.class.getDeclaredField("fpp");
		f.setAccessible(true);
		((FreePonPack) f.get(a)).getPoFreePonPack().remove("useConditions");
		a.findViewById(R.id.btnCondizioniUtilizzo).performClick();
		assertEquals("<p>General</p>", shownHtml(shadowOf(a).getNextStartedActivity()));

		// the check could not reach the server (Parse's code 100)
		f = DettaglioFreePonPackActivity.class.getDeclaredField("err");
		f.setAccessible(true);
		// Set directly in place of a failed availability check.
		f.set(a, "100");
		a.findViewById(R.id.btnScaricaFreePon).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.msg_errore), shadowOf(d).getMessage().toString());
		// Dismissing the error must leave no dialog showing, the progress dialog included.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNoDialogShowing();
	}
}
