/*
 * Android LocationListener that copies each non-null fix into the static
 * Free4UApplication.location field shared across the app; status and provider changes are ignored.
 */
package com.welmevo.free4u.activities;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.welmevo.free4u.Free4UApplication;

/**
 * Keeps the shared location current with every update.
 */
public class MyLocationListner implements LocationListener {

	@Override
	public void onLocationChanged(Location location) {
		// A null update leaves the last known fix in place.
		if (location != null)
			Free4UApplication.location = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
