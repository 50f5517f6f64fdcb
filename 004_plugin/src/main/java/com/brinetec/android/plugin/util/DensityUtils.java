package com.brinetec.android.plugin.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Sizes on the screen: dp to pixels, and the screen's size in pixels.
 */
public class DensityUtils {

	public static int dipToPx(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** {width, height} in pixels. */
	public static int[] getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new int[] {metrics.widthPixels, metrics.heightPixels};
	}
}
