/*
 * Supplies a Gallery with image views for a list of image URLs. Each item keeps only its file
 * name, which is rebuilt into a thumbnail-service URL sized to half the screen width, and the
 * image loader fills the view asynchronously.
 */
package com.welmevo.free4u.synchro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.welmevo.free4u.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ImageAdapter extends ArrayAdapter<String> {

	private Context context;
	private int imgWidth;

	public ImageAdapter(Context context, List<String> images) {
		super(context, 0, images);
		// The context must be an Activity, since the display size is read from it; any other
		// Context fails this cast.
		Point size = Utility.getInstance().getDisplaySize((Activity) context);
		this.context = context;
		// For example, a 1080-pixel-wide display gives w=540 in the thumbnail URL.
		imgWidth = (int) (size.x * 0.5);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imgView = new ImageView(context);
		String urlImage = getItem(position);
		imgView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
			// A URL without a slash makes substring start at -1 and throw. That failure, like any
			// other here, is only logged, and the empty view is still returned.
			try {
				// file name including its leading slash
				int ultimoSlash = urlImage.lastIndexOf('/');
				int lunghezzaStringa = urlImage.length();
				String nomeImmagine = urlImage.substring(ultimoSlash, lunghezzaStringa);
				urlImage = "http://images.example/partners/handlers/Thumbnails.ashx?w=" + imgWidth + "&img=/partners/public/" + nomeImmagine;
				ImageLoader.getInstance().displayImage(urlImage, imgView);
			}
			catch (Exception ex) {
				Log.e("getView", ex.getMessage(), ex);
			}			
		return imgView;
	}
}
