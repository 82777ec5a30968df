// Stand-in for Google Maps (Android API), written for this project: the served
// play-services-maps has no MapView.getMap(). Only the members the app calls.
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		// Kept unclamped and unwrapped, unlike Google Maps.
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
