// Stand-in for the Facebook Android SDK (sign-in service not available here), written for
// this project. Only the members the app calls.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	// Parses a Graph API answer; an answer carrying an error becomes a FacebookError.
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		// A bare "false" answer gives JSONException, not FacebookError.
		JSONObject json = new JSONObject(response);
		JSONObject error = json.optJSONObject("error");
		if (error != null)
			throw new FacebookError(error.optString("message", "Facebook error"));
		if (json.has("error_msg"))
			throw new FacebookError(json.getString("error_msg"));
		return json;
	}
}
