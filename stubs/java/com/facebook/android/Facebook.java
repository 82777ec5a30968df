// Stand-in for the Facebook Android SDK (sign-in service not available here), written for
// this project. Only the members the app calls.
// Nobody is ever signed in: there is no valid session, authorize and dialog report an
// error to their listener (on the main thread), request fails.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

public class Facebook {

	static final String NOT_AVAILABLE = "Facebook sign-in is not available";

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
	}

	// A stored token is not taken: no session is ever valid here.
	public void setAccessToken(String token) {
	}

	public void setAccessExpires(long timestampInMsec) {
	}

	public boolean isSessionValid() {
		return false;
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onFacebookError(new FacebookError(NOT_AVAILABLE));
			}
		});
	}

	/**
	 * Does nothing here, unlike the SDK, which finishes a pending authorize with these results.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void dialog(Context context, String action, Bundle parameters, final DialogListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onError(new DialogError(NOT_AVAILABLE));
			}
		});
	}

	public String request(String graphPath) throws IOException {
		throw new IOException(NOT_AVAILABLE);
	}
}
