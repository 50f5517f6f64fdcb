/*
 * Decodes JPEG bytes at a reduced size and turns bitmaps back into base64 JPEG text.
 */
package com.brinetec.android.plugin.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

	/** Decodes the JPEG, halving its size while it stays at least width x height. */
	public static Bitmap compressBitmap(byte[] data, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this pass allocates no pixels and only fills outWidth and
		// outHeight.
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sample = 1;
		// Doubles the sample while the next halving still covers the target. For 4000x3000 with a
		// 1000x750 target it goes 1, 2, 4 and stops before 8 (4000/8 = 500 < 1000), giving
		// 1000x750.
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/** JPEG of the bitmap, as base64 text. */
	public static String bitmapToBase64(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		// Base64.DEFAULT puts line breaks into the text.
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}
}
