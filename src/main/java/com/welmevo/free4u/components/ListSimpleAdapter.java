package com.welmevo.free4u.components;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter binding each row's values to the views named in "to".
 */
public class ListSimpleAdapter extends SimpleAdapter {

	/**
	 * Adds nothing to SimpleAdapter: the value under key from[i] goes to the view with id to[i].
	 */
	public ListSimpleAdapter(Context context, List<? extends Map<String, ?>> data,
		int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
