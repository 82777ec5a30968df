/*
 * Drives the sign-up screen end to end under Robolectric against the development backend. Each
 * test starts the app, opens RegisterUserActivity, fills its form through signUp and taps the
 * button. The success test waits for the next screen, then logs out and logs back in with the
 * typed password. The failure test reuses an existing username or email and checks the error
 * alert, that every dialog is closed, that no screen starts and that nobody is signed in.
 */
package com.welmevo.free4u;

import static com.welmevo.free4u.TestSupport.open;
import static com.welmevo.free4u.TestSupport.startApp;
import static com.welmevo.free4u.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.parse.ParseUser;
import com.welmevo.free4u.activities.RegisterUserActivity;
import com.welmevo.free4u.activities.UtenteCollegatoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Registration. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@Test
	public void signUpOpensProfile() throws Exception {
		startApp();
		RegisterUserActivity a = open(RegisterUserActivity.class, null);
		// System.nanoTime makes the username new on each run, so the server does not reject it as
		// taken; the same text also builds the email.
		String name = "reg" + System.nanoTime();
		signUp(a, name, name + "@free4u.example");
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent it polled, because
		// getNextStartedActivity removes the intent from the queue and a second call would return
		// null.
		waitUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(UtenteCollegatoActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(ParseUser.getCurrentUser().isAuthenticated());
		// the new account signs in on the server with its password
		ParseUser.logOut();
		// ParseUser.logIn is synchronous and throws if the credentials are refused, so reaching
		// getEmail also proves the password; the email proves it is the same account.
		assertEquals(name + "@free4u.example", ParseUser.logIn(name, "secret1").getEmail());
	}

	@Test
	public void takenUsernameOrEmailShowsMessage() {
		startApp();
		// Each case is username, email and the expected message; the first reuses an existing
		// username with a fresh email, the second a fresh username with an existing email, so each
		// message comes from one clash only.
		String[][] cases = { { "mario", "reg" + System.nanoTime() + "@free4u.example", "Nome utente già in uso" },
				{ "reg" + System.nanoTime(), "mario@free4u.example", "Email già in uso" } };
		for (String[] c : cases) {
			RegisterUserActivity a = open(RegisterUserActivity.class, null);
			signUp(a, c[0], c[1]);
			// Right after the tap the latest dialog is the progress dialog; the server answers in
			// the background, so the alert is read only once the progress dialog has closed.
			Dialog progress = ShadowDialog.getLatestDialog();
			waitUntil(() -> !progress.isShowing());
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Erorre:\n" + c[2], shadowOf(alert).getMessage().toString());
			alert.dismiss();
			// Once the alert is dismissed, no dialog shown during the test may still be visible,
			// including the progress dialog.
			assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()));
			assertNull(shadowOf(a).getNextStartedActivity());
			assertNull(ParseUser.getCurrentUser());
		}
	}

	/** Fills the form the screen builds in code (username, password, email, button) and taps the button. */
	private static void signUp(RegisterUserActivity a, String user, String email) {
		// Children are indexed from the end, so only the last four are taken as the form; views
		// placed before them do not shift these indexes.
		LinearLayout form = a.findViewById(R.id.llLogin);
		int n = form.getChildCount();
		((EditText) form.getChildAt(n - 4)).setText(user);
		((EditText) form.getChildAt(n - 3)).setText("secret1");
		((EditText) form.getChildAt(n - 2)).setText(email);
		form.getChildAt(n - 1).performClick();
	}
}
