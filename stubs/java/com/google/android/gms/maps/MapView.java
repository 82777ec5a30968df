// Stand-in for Google Maps (Android API), written for this project: the served
// play-services-maps has no MapView.getMap(). Only the members the app calls.
// A plain view: each marker is a row (icon and title) in a list at the top left,
// the camera target is written at the bottom right. Nothing is drawn as a map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MapView extends FrameLayout {

	final LinearLayout markerList;
	final TextView cameraText;
	private final GoogleMap map;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xE5, 0xEC, 0xD8));
		markerList = new LinearLayout(context);
		markerList.setOrientation(LinearLayout.VERTICAL);
		addView(markerList, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.LEFT));
		cameraText = new TextView(context);
		cameraText.setTextColor(Color.DKGRAY);
		addView(cameraText, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.RIGHT));
		map = new GoogleMap(this);
		// A tap on the map itself (not on a marker row) goes to the map-click listener.
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				map.mapClicked();
			}
		});
	}

	public GoogleMap getMap() {
		return map;
	}

	/**
	 * Lifecycle calls do nothing here; a real MapView needs them forwarded to work.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}
}
