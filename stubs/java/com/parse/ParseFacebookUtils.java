// Stand-in for the old ParseFacebookUtils of the Facebook Android SDK era (sign-in service not
// available here), written for this project. Only the members the app calls.
// Nobody is ever signed in: no user is linked, logIn reports through its callback (on the
// main thread) that sign-in is not available.
package com.parse;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.android.Facebook;

public final class ParseFacebookUtils {

	private static Facebook facebook;

	private ParseFacebookUtils() {
	}

	public static void initialize(String appId) {
		facebook = new Facebook(appId);
	}

	// Null until initialize has been called.
	public static Facebook getFacebook() {
		return facebook;
	}

	public static boolean isLinked(ParseUser user) {
		return false;
	}

	public static void logIn(Activity activity, final LogInCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.done(null, new ParseException(ParseException.OTHER_CAUSE, "Facebook sign-in is not available"));
			}
		});
	}

	/**
	 * Does nothing here, unlike Parse, which completes a pending logIn.
	 */
	public static void finishAuthentication(int requestCode, int resultCode, Intent data) {
	}
}
