/*
 * Tests the My FreePons list: grouping by status, language fallback, error handling, sorting and
 * the signed-out redirect. The signed-in tests open the screen as mario and wait for the adapter,
 * while tap performs a row click, waits for the availability check and returns the detail intent.
 * One test injects rows through reflection into listaMyFree and calls caricaLista directly, so
 * sorting and row rendering run without the backend.
 */
package com.welmevo.free4u;

import static com.welmevo.free4u.TestSupport.open;
import static com.welmevo.free4u.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import bolts.Task;
import com.parse.ParseSession;
import com.welmevo.free4u.activities.DettaglioFreePonPackActivity;
import com.welmevo.free4u.activities.MyFreeponActivity;
import com.welmevo.free4u.activities.SettingActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyFreeponTest {

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps a row and returns the detail intent started once the availability check answers. */
	private static Intent tap(MyFreeponActivity a, ListView lv, int position) {
		shadowOf(lv).performItemClick(position);
		// The detail is started only after the background availability check answers, so the
		// intent is polled for.
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(DettaglioFreePonPackActivity.class.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void myFreePonsAreGroupedByStatusAndOpenTheDetail() throws Exception {
		TestSupport.startSignedIn();
		MyFreeponActivity a = open(MyFreeponActivity.class, null);
		ListView lv = a.findViewById(R.id.lvMyFreePon);
		waitUntil(() -> lv.getAdapter() != null);
		ListAdapter ad = lv.getAdapter();
		assertEquals(4, ad.getCount());

		// rows by status (A, D, S), nearest first; a header where the status changes
		List<String> titles = new ArrayList<>(), headers = new ArrayList<>();
		int libro = -1;
		for (int i = 0; i < ad.getCount(); i++) {
			View row = ad.getView(i, null, lv);
			titles.add(text(row, R.id.tvTitolo));
			if (row.findViewById(R.id.tvHeader).getVisibility() == View.VISIBLE)
				headers.add(text(row, R.id.tvHeader));
			// The bookmark's position depends on the sort, so its index is found while scanning
			// instead of assumed.
			if (text(row, R.id.tvTitolo).equals("FREE BOOKMARK")) {
				libro = i;
				assertTrue(text(row, R.id.tvStatus).startsWith("Stato: usato "));
				assertEquals("Ripa di Porta Ticinese 7 - Milan", text(row, R.id.tvIndirizzo));
			}
		}
		assertEquals("FREE ESPRESSO", titles.get(0));
		assertEquals("CROISSANT AND CAPPUCCINO", titles.get(3));
		// Exactly three headers in order A, D, S show that each status group starts with one
		// header and no other row shows one.
		assertEquals(Arrays.asList(str(R.string.header_attivo), str(R.string.header_usato), str(R.string.header_scaduto)), headers);
		assertTrue(text(ad.getView(0, null, lv), R.id.tvStatus).startsWith("Stato: attivo "));

		// a tap checks the availability, then opens the detail with the FreePon
		Intent caffe = tap(a, lv, 0);
		assertEquals("packCaffe1", caffe.getStringExtra("objectId"));
		assertEquals("fpdCaffeA1", caffe.getStringExtra("objectIdDetail"));
		// Defaults are opposite to the expected values, so a missing extra fails the assert.
		assertEquals(false, caffe.getBooleanExtra("downloadFreeponPack", true));
		Intent bookmark = tap(a, lv, libro);
		assertEquals("packLibro1", bookmark.getStringExtra("objectId"));
		assertEquals("fpdLibroD1", bookmark.getStringExtra("objectIdDetail"));
		assertEquals(true, bookmark.getBooleanExtra("downloadFreeponPack", false));
		// Only the used FreePon is checked for its status extra, which carries the status letter.
		assertEquals("D", bookmark.getStringExtra("status"));
	}

	/** Opens My FreePons as mario and waits for the list. */
	private static ListView list() {
		ListView lv = open(MyFreeponActivity.class, null).findViewById(R.id.lvMyFreePon);
		waitUntil(() -> lv.getAdapter() != null);
		return lv;
	}

	@Test
	public void otherLanguageFallsBackToEnglish() throws Exception {
		TestSupport.startSignedIn();
		Locale before = Locale.getDefault();
		// German has no texts of its own in the data, so titles fall back to English; the locale
		// is reset in finally because it is JVM-wide.
		Locale.setDefault(Locale.GERMAN);
		try {
			ListView lv = list();
			assertEquals("FREE ESPRESSO", text(lv.getAdapter().getView(0, null, lv), R.id.tvTitolo));
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void otherCheckErrorClosesTheProgress() throws Exception {
		TestSupport.startSignedIn();
		ListView lv = list();
		// the session ends on the server, so the check fails with 209 (invalid session)
		Task<ParseSession> s = ParseSession.getCurrentSessionInBackground();
		s.waitForCompletion();
		// Deleting the current session on the server makes the next request fail, which drives the
		// error path of the row tap.
		s.getResult().delete();
		shadowOf(lv).performItemClick(0);
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog must close on failure too, and the error alert must show msg_errore.
		waitUntil(() -> !progress.isShowing());
		assertEquals(str(R.string.msg_errore), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Rows of one status at two distances, as many as make the sort check its comparator. */
	@Test
	public void equalDistancesSortAndUntitledRowsShow() throws Exception {
		TestSupport.startApp();
		MyFreeponActivity a = open(MyFreeponActivity.class, null);
		List<Map<String, Object>> rows = new ArrayList<>();
		// 32 rows alternate between distances 0.0 and 1.0, all with status A, so a correct sort
		// puts 16 zeros before 16 ones.
		for (int i = 0; i < 32; i++) {
			Map<String, Object> m = new HashMap<>();
			m.put("status", "A");
			m.put("dist", (double) (i % 2));
			m.put("imagefile", "http://static.example/partners/public/pack_caffe.png");
			rows.add(m);
		}
		// listaMyFree and caricaLista are private, so reflection puts the rows in place and runs
		// the loader without a query.
		Field f = MyFreeponActivity.class.getDeclaredField("listaMyFree");
		f.setAccessible(true);
		f.set(a, rows);
		Method load = MyFreeponActivity.class.getDeclaredMethod("caricaLista");
		load.setAccessible(true);
		load.invoke(a);
		// Indexes 15 and 16 are the last 0.0 row and the first 1.0 row, which also shows the sort
		// reorders the same list passed in.
		assertEquals(0.0, rows.get(15).get("dist"));
		assertEquals(1.0, rows.get(16).get("dist"));
		// a row with an image and no title
		ListView lv = a.findViewById(R.id.lvMyFreePon);
		// The rows have no title key, and such a row renders an empty title.
		assertEquals("", text(lv.getAdapter().getView(0, null, lv), R.id.tvTitolo));
	}

	@Test
	public void signedOutGetsToastAndLogin() {
		TestSupport.startApp();
		MyFreeponActivity a = open(MyFreeponActivity.class, null);
		// Opening the screen signed out shows the utente_non_connesso toast and starts the login
		// screen.
		assertEquals(str(R.string.utente_non_connesso), ShadowToast.getTextOfLatestToast());
		assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
