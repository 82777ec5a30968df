/*
 * Tests SearchActivity's address search, with Geocoder answered by the Gazetteer shadow, which
 * VicinoaMeTest also installs through @Config. search types the text, taps the search button and
 * returns the latest dialog, so null means no dialog was shown. One test checks that a partial,
 * lower-case address lists only its matching rows, in PLACES order. The other checks that no match
 * and a failing service both leave the screen without a dialog.
 */
package com.welmevo.free4u;

import static com.welmevo.free4u.TestSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Address;
import android.location.Geocoder;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welmevo.free4u.activities.SearchActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** The typed address's matches in SearchActivity's dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchTest.Gazetteer.class)
public class SearchTest {

	/**
	 * The geocoding service: on SDK 35 Robolectric's ShadowGeocoder does not answer the synchronous
	 * getFromLocationName(String, int) the app calls, so this answers it from a few addresses,
	 * those with a line containing the typed text; "fail" stands for an unreachable service.
	 */
	@Implements(Geocoder.class)
	public static class Gazetteer {
		/**
		 * Each row holds first address line, second line, latitude and longitude; the numbers are
		 * autoboxed to Double, which is why the lookup casts them back.
		 */
		static final Object[][] PLACES = {
				{ "Via Brera 12", "20121 Milano MI", 45.4720, 9.1880 },
				{ "Via Brera 5", "37012 Bussolengo VR", 45.4700, 10.8500 },
				{ "Corso Sempione 5", "20154 Milano MI", 45.4760, 9.1730 } };

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) throws IOException {
			// Only the exact text "fail" throws, the same IOException type the platform Geocoder
			// raises when its service cannot be reached.
			if (name.equals("fail"))
				throw new IOException("service not available");
			List<Address> found = new ArrayList<Address>();
			for (Object[] p : PLACES)
				if (found.size() < max && (p[0] + " " + p[1]).toLowerCase().contains(name.toLowerCase())) {
					Address a = new Address(Locale.ITALY);
					a.setAddressLine(0, (String) p[0]);
					a.setAddressLine(1, (String) p[1]);
					a.setLatitude((Double) p[2]);
					a.setLongitude((Double) p[3]);
					found.add(a);
				}
			// With no match the list is empty, not null.
			return found;
		}
	}

	@Before
	public void setUp() {
		// Every test starts from a reset Parse and the default GPS fix.
		TestSupport.startApp();
	}

	private static Dialog search(SearchActivity s, String text) {
		((EditText) s.findViewById(R.id.edText)).setText(text);
		s.findViewById(R.id.btnCerca).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void typedAddressShowsItsMatchesInTheDialog() {
		SearchActivity s = open(SearchActivity.class, null);
		Dialog d = search(s, "via brera");
		assertTrue(d.isShowing());
		ListView lv = d.findViewById(R.id.lvCercaDialog);
		// populateItems lays out the rows so getChildAt can return them.
		shadowOf(lv).populateItems();
		assertEquals(2, lv.getCount());
		// A row shows the two address lines joined by a comma and a space.
		assertEquals("Via Brera 12, 20121 Milano MI", ((TextView) lv.getChildAt(0).findViewById(R.id.tvAddress)).getText().toString());
		assertEquals("Via Brera 5, 37012 Bussolengo VR", ((TextView) lv.getChildAt(1).findViewById(R.id.tvAddress)).getText().toString());
	}

	@Test
	public void noDialogWithoutMatchesOrWhenTheServiceFails() {
		SearchActivity s = open(SearchActivity.class, null);
		// Both searches return null: no dialog appears for an empty result or a thrown
		// IOException.
		assertNull(search(s, "Piazza Inesistente"));
		assertNull(search(s, "fail"));
	}
}
