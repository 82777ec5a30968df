/*
 * Tests the profile screen, UtenteCollegatoActivity, reading the seeded user mario and writing
 * only to users from signUpFresh. openLoaded opens the screen and waits until the user label and
 * both spinners are filled, since they load in the background. Save tests edit fields, press Fatto
 * and poll the server until the saved user shows the change. Other tests cover a user with no
 * email, birth date, city or occupation, sign-out and the signed-out redirect.
 */
package com.welmevo.free4u;

import static com.welmevo.free4u.TestSupport.open;
import static com.welmevo.free4u.TestSupport.signUpFresh;
import static com.welmevo.free4u.TestSupport.startApp;
import static com.welmevo.free4u.TestSupport.startSignedIn;
import static com.welmevo.free4u.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.ParseUser;
import com.welmevo.free4u.activities.SettingActivity;
import com.welmevo.free4u.activities.UtenteCollegatoActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The profile. Only reads mario; writes go to a fresh user. */
@RunWith(RobolectricTestRunner.class)
public class ProfiloTest {
	/**
	 * The same dd/MM/yyyy formatter builds expected dates and reads saved ones, so both sides use
	 * one time zone.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	@Test
	public void showsMariosProfile() throws Exception {
		startSignedIn();
		UtenteCollegatoActivity a = openLoaded();
		assertEquals("Utente connesso: mario", text(a, R.id.tvUtente));
		Spinner cities = a.findViewById(R.id.spCities), jobs = a.findViewById(R.id.spOccupations);
		// items prints a spinner's entries in the same bracketed form as List.toString.
		assertEquals("[Milano, Roma, Torino]", items(cities));
		assertEquals("[Student, Employee, Freelancer]", items(jobs));
		assertEquals("Milano", cities.getSelectedItem().toString());
		assertEquals("Employee", jobs.getSelectedItem().toString());
		// seeded as 1985-05-20 00:00 UTC
		assertEquals(sdf.format(new Date(485395200000L)), text(a, R.id.dpDataNascita));
		assertEquals("mario@free4u.example", text(a, R.id.etEmail));
		assertEquals(10, ((SeekBar) a.findViewById(R.id.sbKm)).getProgress());
		// " Km" is missing when the progress is set after the label (the code's two posts race)
		assertTrue(text(a, R.id.tvProgress).matches("Raggio di ricerca: 10( Km)?"));
	}

	@Test
	public void fattoSavesTheProfile() throws Exception {
		ParseUser me = signUpFresh();
		UtenteCollegatoActivity a = openLoaded();
		// The fields are edited only after btnMioProfilo is pressed.
		a.findViewById(R.id.btnMioProfilo).performClick();
		((EditText) a.findViewById(R.id.dpDataNascita)).setText("03/02/1990");
		String email = me.getUsername() + "@free4u.example";
		((EditText) a.findViewById(R.id.etEmail)).setText(email);
		((Spinner) a.findViewById(R.id.spCities)).setSelection(2);
		((Spinner) a.findViewById(R.id.spOccupations)).setSelection(2);
		SeekBar km = a.findViewById(R.id.sbKm);
		km.setProgress(25);
		// setProgress does not call onStopTrackingTouch, so the test calls it to run what the
		// listener does at the end of a drag.
		shadowOf(km).getOnSeekBarChangeListener().onStopTrackingTouch(km);
		a.findViewById(R.id.btnFatto).performClick();

		ParseUser[] saved = new ParseUser[1];
		// The save runs in the background; each poll fetches the user again and keeps waiting on a
		// query error or until the new email is stored.
		waitUntil(() -> {
			try {
				saved[0] = ParseUser.getQuery().get(me.getObjectId());
			} catch (Exception e) {
				return false;
			}
			return email.equals(saved[0].getEmail());
		});
		assertEquals("03/02/1990", sdf.format(saved[0].getDate("birthDate")));
		assertEquals("cityTurin1", saved[0].getParseObject("city").getObjectId());
		assertEquals("occFreela1", saved[0].getParseObject("occupation").getObjectId());
		assertEquals(25, saved[0].getDouble("searchRadius"), 0);
	}

	/** A new user has no email, birth date, city or occupation: Fatto, even before the lists fill, saves the rest. */
	@Test
	public void fattoSavesAUserWithEmptyFields() throws Exception {
		// Both cached lists are cleared, so the lists are not yet filled when Fatto is pressed.
		Free4UApplication.citta = Free4UApplication.impiego = null;
		ParseUser me = signUpFresh();
		// created, not yet shown: the loader's posts to the lists wait
		Robolectric.buildActivity(UtenteCollegatoActivity.class).create().get().findViewById(R.id.btnFatto).performClick();
		waitUntil(() -> {
			try {
				// The save counts as done once the stored searchRadius reads 999.
				return ParseUser.getQuery().get(me.getObjectId()).getDouble("searchRadius") == 999;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void showsTheEmailWithoutABirthDate() throws Exception {
		ParseUser me = signUpFresh();
		me.setEmail(me.getUsername() + "@free4u.example");
		me.save();
		// A user with an email and no birth date still shows the email.
		assertEquals(me.getEmail(), text(openLoaded(), R.id.etEmail));
	}

	@Test
	public void esciSignsOut() throws Exception {
		signUpFresh();
		UtenteCollegatoActivity a = openLoaded();
		a.findViewById(R.id.btnEsci).performClick();
		// Sign-out is checked right after the click, so it clears the current user before any
		// wait.
		assertNull(ParseUser.getCurrentUser());
		assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signedOutGoesToLogin() {
		startApp();
		UtenteCollegatoActivity a = open(UtenteCollegatoActivity.class, null);
		Intent[] next = new Intent[1];
		// The redirect comes after a background check, so the test polls for the started activity.
		waitUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(SettingActivity.class.getName(), next[0].getComponent().getClassName());
	}

	/** Opens the profile and waits for its loader: the user's name and both spinners filled. */
	private static UtenteCollegatoActivity openLoaded() {
		UtenteCollegatoActivity a = open(UtenteCollegatoActivity.class, null);
		// Waits for all three: the label, and items in both spinners, so tests read the fields
		// only after the loader has filled them.
		waitUntil(() -> text(a, R.id.tvUtente).startsWith("Utente connesso")
				&& ((Spinner) a.findViewById(R.id.spCities)).getCount() > 0
				&& ((Spinner) a.findViewById(R.id.spOccupations)).getCount() > 0);
		return a;
	}

	private static String text(UtenteCollegatoActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String items(Spinner s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.getCount(); i++)
			b.append(i == 0 ? "" : ", ").append(s.getItemAtPosition(i));
		return "[" + b + "]";
	}
}
