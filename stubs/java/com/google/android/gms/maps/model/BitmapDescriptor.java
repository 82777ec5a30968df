// Stand-in for Google Maps (Android API), written for this project: the served
// play-services-maps has no MapView.getMap(). Only the members the app calls.
package com.google.android.gms.maps.model;

// Holds the drawable resource id the icon is drawn from.
public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}
}
