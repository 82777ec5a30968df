package com.welmevo.free4u;

import static com.welmevo.free4u.TestSupport.open;
import static com.welmevo.free4u.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welmevo.free4u.activities.DettaglioFreePonPackActivity;
import com.welmevo.free4u.activities.MyFreeponActivity;
import com.welmevo.free4u.activities.SettingActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
			if (text(row, R.id.tvTitolo).equals("FREE BOOKMARK")) {
				libro = i;
				assertTrue(text(row, R.id.tvStatus).startsWith("Stato: usato "));
				assertEquals("Ripa di Porta Ticinese 7 - Milan", text(row, R.id.tvIndirizzo));
			}
		}
		assertEquals("FREE ESPRESSO", titles.get(0));
		assertEquals("CROISSANT AND CAPPUCCINO", titles.get(3));
		assertEquals(Arrays.asList(str(R.string.header_attivo), str(R.string.header_usato), str(R.string.header_scaduto)), headers);
		assertTrue(text(ad.getView(0, null, lv), R.id.tvStatus).startsWith("Stato: attivo "));

		// a tap checks the availability, then opens the detail with the FreePon
		Intent caffe = tap(a, lv, 0);
		assertEquals("packCaffe1", caffe.getStringExtra("objectId"));
		assertEquals("fpdCaffeA1", caffe.getStringExtra("objectIdDetail"));
		assertEquals(false, caffe.getBooleanExtra("downloadFreeponPack", true));
		Intent bookmark = tap(a, lv, libro);
		assertEquals("packLibro1", bookmark.getStringExtra("objectId"));
		assertEquals("fpdLibroD1", bookmark.getStringExtra("objectIdDetail"));
		assertEquals(true, bookmark.getBooleanExtra("downloadFreeponPack", false));
		assertEquals("D", bookmark.getStringExtra("status"));
	}

	@Test
	public void signedOutGetsToastAndLogin() {
		TestSupport.startApp();
		MyFreeponActivity a = open(MyFreeponActivity.class, null);
		assertEquals(str(R.string.utente_non_connesso), ShadowToast.getTextOfLatestToast());
		assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
