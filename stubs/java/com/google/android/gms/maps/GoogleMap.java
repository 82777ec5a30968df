// Stand-in for Google Maps (Android API), written for this project: the served
// play-services-maps has no MapView.getMap(). Only the members the app calls.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final MapView view;
	private LatLng target = new LatLng(0, 0);
	private float zoom = 2;
	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;

	GoogleMap(MapView view) {
		this.view = view;
		showCamera();
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(options);

		// The marker's row: its icon and its title; a tap on it goes to the marker listener.
		Context context = view.getContext();
		int size = (int) (24 * context.getResources().getDisplayMetrics().density);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setTag(marker);
		row.setContentDescription(marker.getTitle());
		ImageView icon = new ImageView(context);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (options.getIcon() != null)
			icon.setImageResource(options.getIcon().getResourceId());
		row.addView(icon, new LinearLayout.LayoutParams(size, size));
		TextView title = new TextView(context);
		title.setText(marker.getTitle());
		row.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
				// As on a real map, an unconsumed tap centres the camera on the marker.
				if (!consumed) {
					target = marker.getPosition();
					showCamera();
				}
			}
		});
		view.markerList.addView(row);
		return marker;
	}

	public void animateCamera(CameraUpdate update) {
		target = update.target;
		zoom = update.zoom;
		showCamera();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	void mapClicked() {
		// Gives the camera target, not the tapped point a real map passes.
		if (mapClickListener != null)
			mapClickListener.onMapClick(target);
	}

	private void showCamera() {
		view.cameraText.setText(target.latitude + ", " + target.longitude + " z" + zoom);
	}
}
