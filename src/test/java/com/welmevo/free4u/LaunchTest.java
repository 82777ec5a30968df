/*
 * Tests backend selection and the splash screen that runs before the FreePon list. The first test
 * presses each backend button through TestSupport.chooseBackend and checks that the Tags query
 * then returns the seeded tags. The second signs in, resets two Free4UApplication statics and
 * passes a push payload, then checks that loading and navigation wait for the push dialog to be
 * dismissed. The last checks that destroying the splash removes its location listeners.
 */
package com.welmevo.free4u;

import static com.welmevo.free4u.TestSupport.chooseBackend;
import static com.welmevo.free4u.TestSupport.open;
import static com.welmevo.free4u.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.welmevo.free4u.activities.FreePonActivity;
import com.welmevo.free4u.activities.SplashActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Choosing the backend, and the Splash screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void bothBackendButtonsReachTheDataAndOpenTheSplash() throws Exception {
		for (int button : new int[] { R.id.btnSviluppo, R.id.btnCollaudo }) {
			// chooseBackend returns the intent that starts the splash, and the following query
			// runs against the backend just chosen.
			Intent splash = chooseBackend(button);
			assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
			List<String> tags = new ArrayList<String>();
			// Sorting by objectId gives a fixed order to compare against the expected list.
			for (ParseObject t : ParseQuery.getQuery("Tags").orderByAscending("objectId").find())
				tags.add(t.getObjectId());
			assertEquals(Arrays.asList("tagCibo001", "tagCultur1", "tagDolci01"), tags);
		}
	}

	@Test
	public void splashShowsThePushMessageThenLoadsAndOpensTheList() throws Exception {
		Intent splash = chooseBackend(R.id.btnSviluppo);
		ParseUser.logIn(TestSupport.USER, TestSupport.PASSWORD);
		// Both statics are reset to values the splash never loads, so the later asserts prove it
		// filled them and the " " check proves nothing loads while the dialog is up.
		Free4UApplication.distanzakm = 0;
		Free4UApplication.condizioneGenerali = " ";
		// The push payload travels as a JSON string under com.parse.Data, and its alert field
		// becomes the dialog message.
		splash.putExtra("com.parse.Data", "{\"alert\":\"Coffee week starts today\"}");
		SplashActivity a = open(SplashActivity.class, splash);

		AlertDialog push = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(push.isShowing());
		assertEquals("Coffee week starts today", ((TextView) push.findViewById(android.R.id.message)).getText().toString());
		// No activity is started while the push dialog is showing.
		assertNull(shadowOf(a).peekNextStartedActivity());
		assertEquals(" ", Free4UApplication.condizioneGenerali);

		// Pressing OK lets the splash load its data, and the next activity is started only once
		// loading ends.
		push.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(FreePonActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Free4UApplication.condizioneGenerali.startsWith("<h3>General conditions</h3>"));
		assertEquals(10, Free4UApplication.distanzakm, 0);
		assertEquals("mario@free4u.example", Free4UApplication.email);
		List<String> levels = new ArrayList<String>();
		for (ParseObject l : Free4UApplication.listAvailability)
			levels.add(l.getInt("minNumberOfItems") + " " + l.getParseObject("description").getString("EN"));
		// Levels come back as "minNumberOfItems EN-description" pairs, in ascending minimum order.
		assertEquals(Arrays.asList("1 Sold out", "5 Last few left", "20 Limited availability", "100 Available"), levels);
	}

	@Test
	public void splashStopsItsLocationUpdatesWhenDestroyed() {
		// setup runs create through resume, which registers the location listener checked next.
		ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class, chooseBackend(R.id.btnSviluppo)).setup();
		SplashActivity a = c.get();
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		// Waits until the splash has moved on, so destroy comes after its loading is done.
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		c.destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}
}
