/*
 * Drives the app screen by screen. It grants the location permission and enables a simulated GPS
 * fix, then builds the launcher activity and clicks its button. It then loops: it takes the intent
 * each screen starts and builds that activity from it. show() lays out, prints and renders every
 * screen, and a shared counter numbers the files in the order they were shown.
 */
package com.welmevo.free4u;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welmevo.free4u.activities.FreePonActivity;
import com.welmevo.free4u.activities.SceltaDbActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not run by the test command): runs the app from its launcher in Robolectric, taps
 * "Sviluppo", gives a GPS fix near the seeded shops and follows each started activity until the
 * FreePon list shows its rows, printing each screen and saving it as target/screen-N-Name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
	/**
	 * Number of screens shown so far; it numbers the printed names and PNG files in order.
	 */
	private int screens;

	@Test
	public void run() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Permission, enabled GPS and the simulated fix are all set before any activity is built,
		// so the location is in place before the launcher starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(TestSupport.fix(TestSupport.LAT, TestSupport.LON));

		Activity current = Robolectric.buildActivity(SceltaDbActivity.class).setup().get();
		show(current);
		current.findViewById(R.id.btnSviluppo).performClick();
		// Each pass waits for the current screen to start another activity, then builds that
		// activity from the same intent, stopping once the FreePon list screen is current.
		while (!(current instanceof FreePonActivity)) {
			final Activity from = current;
			TestSupport.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
			Intent next = shadowOf(from).getNextStartedActivity();
			// Robolectric records started intents but does not build their activities, so the
			// class is loaded by name from the intent's component and set up here.
			current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			show(current);
		}
		final ListView list = (ListView) current.findViewById(R.id.lvFreePon);
		// The list screen is first shown before its rows arrive, so it is shown again once the
		// adapter has at least one row.
		TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		show(current);
	}

	private void show(Activity a) throws Exception {
		TestSupport.waitUntil(() -> true);
		View root = a.getWindow().getDecorView();
		// A fixed 480x800 layout matches the bitmap drawn below and gives every capture the same
		// size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		String name = "screen-" + (++screens) + "-" + a.getClass().getSimpleName();
		System.out.println("== " + name);
		print(root);
		Bitmap bm = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private void print(View v) {
		// A view that is not visible is skipped together with its whole subtree; only non-empty
		// texts are printed, indented under the screen name.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
