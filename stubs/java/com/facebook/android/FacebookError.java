// Stand-in for the Facebook Android SDK (sign-in service not available here), written for
// this project. Only the members the app calls.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
