/*
 * Shows ParseObjects as rows with a picture and a name, both read in the device language. Each
 * position's row is inflated and filled once, then cached in a SparseArray, and later calls return
 * the cached row. The upper-cased language code is the key into each item's "image" and "name"
 * sub-objects. The picture downloads on a background thread and is set on the UI thread. The
 * context is cast to Activity for images, fonts and thread posting, so it must be one.
 */
package com.welmevo.free4u.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmevo.free4u.R;
import com.welmevo.free4u.Utility;
import com.parse.ParseObject;

import java.util.List;
import java.util.Locale;

public class TagAdapter extends ArrayAdapter<ParseObject> {

	// views memorizza le views
	private SparseArray<View> views = new SparseArray<View>();
	private Context context;

	public TagAdapter(final Context context, final List< ParseObject > objects) {
		// The objects go to the superclass, so getCount and getItem use ArrayAdapter's storage.
		// The zero resource ids are not used, because getView inflates its own layout.
		super(context, 0, 0, objects);
		this.context = context;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View view;
		if (views.get(position) != null)
			view = views.get(position);
		else {
			// Memorizzo una nuova view se questa non era stata già riempita
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating against the parent without attaching it lets the row use the parent's
			// layout parameters.
			view = inflater.inflate(R.layout.simple_row_layout, parent, false);
			views.put(position, view);
			final ParseObject item = getItem(position);

			// For example, an Italian locale yields "IT", which is then used as the key in both
			// sub-objects.
			String lang = Locale.getDefault().getLanguage().toUpperCase();
			if (lang == null) {
				lang = "EN";
			}

			final ImageView ivImmagine = (ImageView) view.findViewById(R.id.ivImmagine);
			Utility.SetImageFreePon((Activity) context, ivImmagine);
			final ParseObject imageFilename = item.getParseObject("image");

			// A download starts only when the "image" sub-object has a non-blank value for the
			// language key. Otherwise the marker drawable is shown.
			if ((imageFilename != null) && (imageFilename.get(lang) != null) && (imageFilename.get(lang).toString().trim().length() > 0)) {
				final String url = "http://images.example/partners/public/" + imageFilename.get(lang);
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							final Point p = Utility.getInstance().getDisplaySize((Activity) context);
							// The target size is 50% of the display width and 25% of its height.
							// For example, a 1080x1920 display gives 540x480.
							final Bitmap bmp = Utility.decodeSampledBitmapFromStream(url, (int) (p.x * .5), (int) ((p.y) * .25));

							((Activity) context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ivImmagine.setImageBitmap(bmp);
								}
							});
						} catch (final Exception e) {
							// A failed download is only printed, and the image set by
							// Utility.SetImageFreePon stays.
							e.printStackTrace();
						}
					}
				}).start();
			} else
				ivImmagine.setImageResource(R.drawable.androidmarker);

			final TextView tvNomeLocale = (TextView) view.findViewById(R.id.tvNomeLocale);
			tvNomeLocale.setTypeface(Utility.setFont((Activity) context));
			// The name is the "name" sub-object's value under the same language key, so the item
			// must have a "name" sub-object.
			tvNomeLocale.setText(item.getParseObject("name").getString(lang));
		}
		return view;
	}
}
