/*
 * Tests the login screen, SettingActivity, against the seeded user mario. logIn fills both fields,
 * presses Login and polls until an activity is started, and fill alone is used where no activity
 * should start. Tests cover a login that opens the profile, a login from a pack that returns to
 * its detail, a wrong password, cancelled Facebook and Twitter sign-ins, and the Registrati
 * button.
 */
package com.welmevo.free4u;

import static com.welmevo.free4u.TestSupport.open;
import static com.welmevo.free4u.TestSupport.startApp;
import static com.welmevo.free4u.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.parse.ParseUser;
import com.welmevo.free4u.activities.DettaglioFreePonPackActivity;
import com.welmevo.free4u.activities.RegisterUserActivity;
import com.welmevo.free4u.activities.SettingActivity;
import com.welmevo.free4u.activities.UtenteCollegatoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void loginOpensProfile() {
		startApp();
		SettingActivity a = open(SettingActivity.class, null);
		Intent next = logIn(a, "mario", "password1");
		assertEquals(UtenteCollegatoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("mario", ParseUser.getCurrentUser().getUsername());
		// The progress dialog shown during login must be closed once the next screen starts.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void loginFromAPackReturnsToItsDetail() {
		startApp();
		// as DettaglioFreePonPackActivity starts it for a signed-out download
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class);
		// With idFreeponPack set, a successful login goes back to the pack detail and passes the
		// id on as objectId.
		i.putExtra("idFreeponPack", "packCaffe1");
		Intent next = logIn(open(SettingActivity.class, i), "mario", "password1");
		assertEquals(DettaglioFreePonPackActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("packCaffe1", next.getStringExtra("objectId"));
	}

	@Test
	public void wrongPasswordStaysOnLogin() {
		startApp();
		SettingActivity a = open(SettingActivity.class, null);
		fill(a, "mario", "wrong");
		a.findViewById(R.id.btnLogin).performClick();
		Dialog pd = ShadowDialog.getLatestDialog();
		// Waits for the progress dialog to close, which marks the end of the failed login, before
		// checking that no user is set.
		waitUntil(() -> !pd.isShowing());
		assertNull(ParseUser.getCurrentUser());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void facebookAndTwitterEndNotSignedIn() {
		startApp();
		int[] buttons = { R.id.ivAccediFb, R.id.ivAccediTw };
		String[] names = { "Facebook", "Twitter" };
		// Each provider gets a fresh SettingActivity, so dialogs and started intents from the
		// first loop do not leak into the second.
		for (int i = 0; i < 2; i++) {
			String name = names[i];
			SettingActivity a = open(SettingActivity.class, null);
			a.findViewById(buttons[i]).performClick();
			Dialog pd = ShadowDialog.getLatestDialog();
			waitUntil(() -> !pd.isShowing());
			// The cancellation is seen only in the log under tag MyApp, so the test matches the
			// exact message for each provider.
			assertTrue(name, ShadowLog.getLogsForTag("MyApp").stream()
					.anyMatch(l -> l.msg.equals("Uh oh. The user cancelled the " + name + " login.")));
			// Every dialog shown so far, not just the latest, must be closed at the end.
			for (Dialog d : ShadowDialog.getShownDialogs())
				assertFalse(name, d.isShowing());
			assertNull(ParseUser.getCurrentUser());
			assertNull(shadowOf(a).getNextStartedActivity());
		}
	}

	@Test
	public void registratiOpensRegistration() {
		startApp();
		SettingActivity a = open(SettingActivity.class, null);
		a.findViewById(R.id.btnRegistrati).performClick();
		assertEquals(RegisterUserActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	private static void fill(Activity a, String user, String password) {
		((EditText) a.findViewById(R.id.etUsername)).setText(user);
		((EditText) a.findViewById(R.id.etPassword)).setText(password);
	}

	/**
	 * Returns the first activity started after Login; it waits forever if login never starts one.
	 */
	private static Intent logIn(Activity a, String user, String password) {
		fill(a, user, password);
		a.findViewById(R.id.btnLogin).performClick();
		Intent[] next = new Intent[1];
		// A lambda cannot assign a local variable, so a one-element array carries the intent out
		// of the polling condition.
		waitUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}
}
