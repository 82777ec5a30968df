// Stand-in for Google Maps (Android API), written for this project: the served
// play-services-maps has no MapView.getMap(). Only the members the app calls.
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final String title;

	// Made by GoogleMap.addMarker only.
	public Marker(MarkerOptions options) {
		position = options.getPosition();
		title = options.getTitle();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	// The title is always shown next to the icon, so there is no window to open.
	public void showInfoWindow() {
	}
}
