/*
 * Checks three screens under Robolectric. The conditions test builds the intent extras by hand and
 * reads back what the WebView was last asked to load. The tab test relies on TABS, the screens
 * array and the index given to assertHighlighted all sharing one order, and checks colours and
 * started activities signed out, then signed in. The last test opens GetFreePonpackActivity and
 * polls the server until a FreePonDetail record changes.
 */
package com.welmevo.free4u;

import static com.welmevo.free4u.TestSupport.open;
import static com.welmevo.free4u.TestSupport.startApp;
import static com.welmevo.free4u.TestSupport.startSignedIn;
import static com.welmevo.free4u.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.webkit.WebView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.welmevo.free4u.activities.CondizioniUtilizzoActivity;
import com.welmevo.free4u.activities.FreePonActivity;
import com.welmevo.free4u.activities.GetFreePonpackActivity;
import com.welmevo.free4u.activities.MyFreeponActivity;
import com.welmevo.free4u.activities.RegisterUserActivity;
import com.welmevo.free4u.activities.SettingActivity;
import com.welmevo.free4u.activities.UtenteCollegatoActivity;
import com.welmevo.free4u.activities.VetrinaActivity;
import com.welmevo.free4u.activities.VicinoaMeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The conditions screen, GetFreePonpackActivity and the tab bar. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Tab button ids in bar order; assertHighlighted and tap both take an index into this array.
	 */
	private static final int[] TABS = { R.id.btnTabFreePon, R.id.btnTabVicinoAMe, R.id.btnTabMyFreePon, R.id.btnTabVetrina, R.id.btnTabProfilo };

	@Test
	public void conditionsShowTheGivenHtml() {
		// a percent sign, a hash and accents are shown as they are
		String html = "<p>Sconto del 50% sul menu #2, perché è festa.</p>";
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CondizioniUtilizzoActivity.class);
		i.putExtra("useConditions", html);
		i.putExtra("objectId", "packCaffe1");
		i.putExtra("freepon", "freepon");
		CondizioniUtilizzoActivity a = open(CondizioniUtilizzoActivity.class, i);
		// The shadow records the last loadDataWithBaseURL call, so data and mimeType are exactly
		// what the activity passed.
		ShadowWebView.LoadDataWithBaseURL shown = shadowOf((WebView) a.findViewById(R.id.wvCondizioni)).getLastLoadDataWithBaseURL();
		assertEquals(html, shown.data);
		assertEquals("text/html", shown.mimeType);

		// without conditions the page stays empty
		a = open(CondizioniUtilizzoActivity.class, null);
		// With no extras, loadDataWithBaseURL must never be called, so the recorded call is null
		// rather than an empty page.
		assertNull(shadowOf((WebView) a.findViewById(R.id.wvCondizioni)).getLastLoadDataWithBaseURL());
	}

	private static void assertHighlighted(Activity a, int index) {
		for (int t = 0; t < TABS.length; t++) {
			// Only the tab at index expects tab_selected; an index outside 0 to 4, such as 5,
			// expects every tab in tab_normal.
			int color = a.getResources().getColor(t == index ? R.color.tab_selected : R.color.tab_normal);
			// The cast requires each tab's background to be a ColorDrawable; the "tab t" message
			// tells which tab failed.
			assertEquals("tab " + t, color, ((ColorDrawable) a.findViewById(TABS[t]).getBackground()).getColor());
		}
	}

	private static String tap(Activity a, int tab) {
		a.findViewById(TABS[tab]).performClick();
		// getNextStartedActivity takes the intent off the queue, so each tap sees only its own
		// start; if a tap starts nothing the result is null and this line throws.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void tabBarOpensEachScreenAndHighlightsTheGivenTab() throws Exception {
		startApp();
		ParseUser.logOut();
		// The registration screen highlights no tab, hence the out-of-range index 5.
		assertHighlighted(open(RegisterUserActivity.class, null), 5);
		VetrinaActivity v = open(VetrinaActivity.class, null);
		assertHighlighted(v, 3);
		Class<?>[] screens = { FreePonActivity.class, VicinoaMeActivity.class, MyFreeponActivity.class, VetrinaActivity.class,
				SettingActivity.class };
		// Every tab, including the showcase's own, is tapped from the showcase and must start the
		// screen at the same index in screens.
		for (int t = 0; t < TABS.length; t++)
			assertEquals(screens[t].getName(), tap(v, t));

		// Once signed in, the fifth tab opens UtenteCollegatoActivity instead of SettingActivity.
		ParseUser.logIn(TestSupport.USER, TestSupport.PASSWORD);
		assertEquals(UtenteCollegatoActivity.class.getName(), tap(v, 4));
	}

	/** Uses mario's FreePon IqjzDMB5MB, which no other test may use. */
	@Test
	public void getFreePonpackMarksItsFreePonUsed() throws Exception {
		startSignedIn();
		open(GetFreePonpackActivity.class, null);
		// An object holding only its id; each fetch in the loop reloads its fields from the
		// server.
		ParseObject fp = ParseObject.createWithoutData("FreePonDetail", "IqjzDMB5MB");
		waitUntil(() -> {
			try {
				// A fetch error counts as not yet done, so polling goes on until waitUntil's
				// 30-second limit.
				return "D".equals(fp.fetch().getString("statusFlag"));
			} catch (ParseException e) {
				return false;
			}
		});
		// fp still holds the fields from the last fetch, so usageDate is read without another
		// request.
		assertNotNull(fp.getDate("usageDate"));
	}
}
