/*
 * Runs the download-and-use flow against the seeded Parse data. Most tests sign up a fresh user
 * and open a pack's detail, then tap Download and confirm. They then tap Use, open the encoder
 * with the started intent and enter the shop PIN. The helpers must run in that order, because Use
 * is only offered after a download. Results are checked on screen and by querying the user's
 * FreePonDetail and the pack. Each error code is checked through the alert or toast text it
 * produces.
 */
package com.welmevo.free4u;

import static com.welmevo.free4u.DettaglioFreePonTest.detail;
import static com.welmevo.free4u.DettaglioFreePonTest.shown;
import static com.welmevo.free4u.DettaglioFreePonTest.text;
import static com.welmevo.free4u.TestSupport.open;
import static com.welmevo.free4u.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.welmevo.free4u.activities.DettaglioFreePonPackActivity;
import com.welmevo.free4u.activities.EncoderActivity;
import com.welmevo.free4u.activities.MyFreeponActivity;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Downloads and uses FreePons of packCaffe1 (40 left after seeding; 3 per run) as fresh users. */
@RunWith(RobolectricTestRunner.class)
public class DownloadUseTest {

	/**
	 * Resolves a string resource, so the assertions compare with the app's own text rather than
	 * with literals.
	 */
	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	/** Taps Download, confirms and waits until the Use button replaces it; returns the congratulation. */
	private static String download(DettaglioFreePonPackActivity a) {
		a.findViewById(R.id.btnScaricaFreePon).performClick();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// The tap shows a progress dialog and then the confirmation alert, so the progress dialog
		// is second to last; it is kept so the wait below can check that it has closed.
		Dialog progress = dialogs.get(dialogs.size() - 2);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.freepon_scaricato_termini), message(confirm));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the progress closes once the new FreePon's id is known
		waitUntil(() -> shown(a, R.id.btnUsaFreePon) && !progress.isShowing());
		// After the download the latest alert is the congratulation, which callers compare with
		// the expected text.
		return message(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Taps Use on the detail and opens the encoder with the intent the detail starts. */
	private static Intent tapUse(DettaglioFreePonPackActivity a) {
		a.findViewById(R.id.btnUsaFreePon).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Waits until the unique code text is filled, so callers assert on a loaded screen.
	 */
	private static EncoderActivity encoder(Intent i) {
		EncoderActivity e = open(EncoderActivity.class, i);
		waitUntil(() -> text(e, R.id.tvUniqueCode).length() > 0);
		return e;
	}

	/**
	 * Types the PIN into the alert's EditText and confirms, then idles the main looper so the
	 * resulting callbacks run before the caller asserts.
	 */
	private static void enterPin(EncoderActivity e, String pin) {
		e.findViewById(R.id.btnUtilizzaFreePon).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(pin);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The user is new and downloads only once per test, so the first FreePonDetail found for them
	 * is the one just created.
	 */
	private static ParseObject myFreePon() throws Exception {
		ParseQuery<ParseObject> q = new ParseQuery<>("FreePonDetail");
		q.whereEqualTo("user", ParseUser.getCurrentUser());
		return q.getFirst();
	}

	/**
	 * The pack's end date in the dd/MM/yyyy form that the congratulation and validity texts use,
	 * read from the server so the test follows the seeded data.
	 */
	private static String packEnd() throws Exception {
		return new SimpleDateFormat("dd/MM/yyyy").format(new ParseQuery<>("FreePonPack").get("packCaffe1").getDate("endDate"));
	}

	@Test
	public void downloadShowsCongratulationAndThenUse() throws Exception {
		TestSupport.signUpFresh();
		DettaglioFreePonPackActivity a = detail("packCaffe1", "shopDuomo1").get();
		assertTrue(shown(a, R.id.btnScaricaFreePon));

		assertEquals(str(R.string.msg_congratulazioni) + " " + packEnd(), download(a));
		assertFalse(shown(a, R.id.btnScaricaFreePon));

		ParseObject fp = myFreePon();
		assertEquals("A", fp.getString("statusFlag"));
		assertEquals("packCaffe1", fp.getParseObject("freePonPack").getObjectId());
		assertEquals(10, fp.getString("uniqueCode").length());
	}

	@Test
	public void useShowsQrCodeAndTakesTheShopPin() throws Exception {
		TestSupport.signUpFresh();
		ActivityController<DettaglioFreePonPackActivity> c = detail("packCaffe1", "shopDuomo1");
		download(c.get());
		Intent use = tapUse(c.get());
		// The detail is paused and stopped as if it were covered by the encoder, so the restart at
		// the end goes through its restart and resume path.
		c.pause().stop();
		EncoderActivity e = encoder(use);

		ParseObject fp = myFreePon();
		String code = fp.getString("uniqueCode");
		// The code is shown in groups of 4, 3 and the rest: a 10-character ABCDEFGHIJ becomes
		// "ABCD EFG HIJ".
		assertEquals(code.substring(0, 4) + " " + code.substring(4, 7) + " " + code.substring(7), text(e, R.id.tvUniqueCode));
		assertEquals("VALIDO FINO AL " + packEnd(), text(e, R.id.tvValidita));
		assertEquals("COFFEE WEEK", text(e, R.id.tvNomeLocale));
		// The QR image encodes the FreePon's objectId, not its unique code.
		assertEquals(fp.getObjectId(), qrText((ImageView) e.findViewById(R.id.image_view)));

		enterPin(e, "9999");
		assertEquals(str(R.string.pin_errato), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals("A", myFreePon().getString("statusFlag"));

		// The right PIN marks the FreePon used ("D") and closes the encoder after enterPin
		// returns, so the test waits for that.
		enterPin(e, "1234");
		waitUntil(e::isFinishing);
		assertEquals("D", myFreePon().getString("statusFlag"));

		// back on the detail, neither button is offered any more
		c.restart().resume();
		assertFalse(shown(c.get(), R.id.btnScaricaFreePon));
		assertFalse(shown(c.get(), R.id.btnUsaFreePon));
	}

	@Test
	public void encoderWithoutItsFreePonShowsNoCode() {
		TestSupport.startApp();
		// No FreePon has this id: the encoder still fills the validity text, but it leaves the
		// code empty and closes its dialog.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EncoderActivity.class).putExtra("objectIdDetail", "noSuchFp01");
		EncoderActivity e = open(EncoderActivity.class, i);
		waitUntil(() -> text(e, R.id.tvValidita).length() > 0);
		assertEquals("", text(e, R.id.tvUniqueCode));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Reads the ImageView's bitmap back as ARGB pixels and decodes it with ZXing's QR reader, so
	 * the test checks what a scanner would read.
	 */
	private static String qrText(ImageView v) throws Exception {
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		RGBLuminanceSource src = new RGBLuminanceSource(b.getWidth(), b.getHeight(), px);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(src))).getText();
	}

	@Test
	public void errorCodesShowTheirMessages() throws Exception {
		TestSupport.signUpFresh();
		// -3: nothing left of the pack
		DettaglioFreePonPackActivity gelato = detail("packGelat1", "shopSempi1").get();
		gelato.findViewById(R.id.btnScaricaFreePon).performClick();
		assertEquals(str(R.string.superato_numero_download), message(ShadowAlertDialog.getLatestAlertDialog()));

		// download and use one; a second download the same day gives -6 on the detail...
		DettaglioFreePonPackActivity a = detail("packCaffe1", "shopDuomo1").get();
		download(a);
		Intent use = tapUse(a);
		EncoderActivity e = encoder(use);
		enterPin(e, "1234");
		waitUntil(e::isFinishing);
		// After the FreePon is used, a fresh detail offers Download again, but a second download
		// on the same day is refused (-6).
		a = detail("packCaffe1", "shopDuomo1").get();
		assertTrue(shown(a, R.id.btnScaricaFreePon));
		a.findViewById(R.id.btnScaricaFreePon).performClick();
		assertEquals(str(R.string.freepon_scaricato_in_giornata), message(ShadowAlertDialog.getLatestAlertDialog()));

		// ... and on a tap in My FreePons
		MyFreeponActivity my = open(MyFreeponActivity.class, null);
		ListView lv = my.findViewById(R.id.lvMyFreePon);
		waitUntil(() -> lv.getAdapter() != null);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(lv).performItemClick(0);
		// The tap first shows a progress dialog, itself an AlertDialog, so the wait skips that
		// dialog and the earlier alert.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(str(R.string.freepon_scaricato_in_giornata), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertNull(shadowOf(my).getNextStartedActivity());

		// useFreepon on a FreePon already used (-2): an error toast, the screen stays
		e = encoder(use);
		enterPin(e, "1234");
		// Using it again gives -2, which shows only the generic error toast and leaves the encoder
		// open.
		waitUntil(() -> str(R.string.msg_errore).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(e.isFinishing());
	}
}
