package com.welmevo.free4u;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Encodes a text (the FreePon id) as a barcode image, a QR code unless another format is named.
 */
public class QRCodeEncoder {

	/**
	 * Opaque ARGB colours (alpha FF) for the light and dark modules of the code.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	private int dimension;
	private String contents = null;
	private String displayContents = null;
	private String title = null;
	private BarcodeFormat format = null;

	/**
	 * Only text contents are encoded: the type (e.g. "TEXT-TYPE") and the bundle are not read.
	 */
	public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension) {
		this.dimension = dimension;

		// formato non indicato o sconosciuto: QR code
		if (format != null) {
			try {
				// valueOf throws IllegalArgumentException for a name that is not a BarcodeFormat
				// constant, e.g. "qr_code" in lower case.
				this.format = BarcodeFormat.valueOf(format);
			} catch (IllegalArgumentException iae) {
				this.format = null;
			}
		}
		if (this.format == null)
			this.format = BarcodeFormat.QR_CODE;

		title = "Text";
		// Null, empty or blank data leaves contents null, so encodeAsBitmap returns null;
		// surrounding spaces are dropped.
		if (data != null && data.trim().length() > 0) {
			contents = data.trim();
			displayContents = contents;
		}
	}

	/**
	 * The barcode as a black and white bitmap of dimension x dimension pixels, or null when there
	 * is nothing to encode.
	 */
	public Bitmap encodeAsBitmap() throws WriterException {
		if (contents == null)
			return null;

		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		// Text beyond ASCII is encoded as UTF-8 rather than the writer's default character set.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

		BitMatrix result = new MultiFormatWriter().encode(contents, format, dimension, dimension, hints);

		// Sizes come from the matrix, which can be larger than dimension when dimension is too
		// small for the code.
		int width = result.getWidth();
		int height = result.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			// Row-major: pixel (x, y) sits at y * width + x, the layout setPixels reads with
			// stride width.
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	public String getDisplayContents() {
		return displayContents;
	}

	public String getTitle() {
		return title;
	}
}
