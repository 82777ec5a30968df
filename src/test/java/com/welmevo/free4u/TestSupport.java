package com.welmevo.free4u;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.parse.ParseReset;
import com.parse.ParseUser;
import com.welmevo.free4u.activities.SceltaDbActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helpers: start the app as its launcher does, give a GPS fix, wait for background work. */
public final class TestSupport {
	/** The seeded shops lie around this place (Milan). */
	public static final double LAT = 45.4642, LON = 9.19;
	public static final String USER = "mario", PASSWORD = "password1";

	private TestSupport() {
	}

	/** Opens SceltaDbActivity and taps the given backend button; returns the started intent. */
	public static Intent chooseBackend(int buttonId) {
		// Parse is reset so each backend choice initialises it afresh.
		ParseReset.reset();
		// granted at install on a phone; without it Parse's command cache can't be destroyed
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		// The fix is set before the launcher screen starts, so screens opened afterwards find it.
		Free4UApplication.location = fix(LAT, LON);
		SceltaDbActivity scelta = Robolectric.buildActivity(SceltaDbActivity.class).setup().get();
		scelta.findViewById(buttonId).performClick();
		return shadowOf(scelta).getNextStartedActivity();
	}

	/** The development backend, as the README's run chooses it. */
	public static void startApp() {
		chooseBackend(R.id.btnSviluppo);
		// 999 km keeps every seeded shop around Milan in range, while Lisbon still lies outside
		// it.
		Free4UApplication.distanzakm = 999;
	}

	public static void startSignedIn() throws Exception {
		startApp();
		ParseUser.logIn(USER, PASSWORD);
	}

	/** Signs up and signs in a new user of its own, for tests that change a user's FreePons. */
	public static ParseUser signUpFresh() throws Exception {
		startApp();
		ParseUser u = new ParseUser();
		u.setUsername("test" + System.nanoTime());
		u.setPassword(PASSWORD);
		u.signUp();
		return u;
	}

	public static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// The fix is stamped with the current time.
		l.setTime(System.currentTimeMillis());
		return l;
	}

	public static <T extends Activity> T open(Class<T> c, Intent i) {
		// A null intent becomes a plain explicit intent for the class, carrying no extras.
		return Robolectric.buildActivity(c, i == null ? new Intent(RuntimeEnvironment.getApplication(), c) : i).setup().get();
	}

	/** Runs the main looper until the condition holds, for up to 30 seconds. */
	public static void waitUntil(BooleanSupplier condition) {
		// The deadline uses wall-clock time because Parse work runs on real background threads.
		// The sleep gives those threads time between looper runs.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// The interrupt flag is restored and polling continues until the deadline.
				Thread.currentThread().interrupt();
			}
		}
		// The last check after the deadline gives the failure its message.
		assertTrue("condition not met in time", condition.getAsBoolean());
	}
}
