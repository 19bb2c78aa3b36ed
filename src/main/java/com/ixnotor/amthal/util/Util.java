package com.ixnotor.amthal.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

public class Util {

	private static Util instance;
	private DisplayMetrics metrics;

	public static Util getInstance() {
		if (instance == null) {
			instance = new Util();
		}
		return instance;
	}

	public void setMetrics(DisplayMetrics metrics) {
		this.metrics = metrics;
	}

	public DisplayMetrics getMetrics() {
		return metrics;
	}

	/**
	 * Decodes a picture, scaled down to the given width when it is wider. Null when the bytes are
	 * no picture.
	 */
	public Bitmap decodeImageBytes(byte[] data, int width) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null || bitmap.getWidth() <= width) {
			return bitmap;
		}
		int height = bitmap.getHeight() * width / bitmap.getWidth();
		return Bitmap.createScaledBitmap(bitmap, width, Math.max(height, 1), true);
	}
}
