// Stand-in for Google Maps (Android API), written for this project: the served
// play-services-maps has no MapView.getMap(). Only the members the app calls.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	// Nothing to set up here; 0 is ConnectionResult.SUCCESS.
	public static int initialize(Context context) {
		return 0;
	}
}
