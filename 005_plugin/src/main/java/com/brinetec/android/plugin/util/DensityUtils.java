/*
 * Converts sp with the display's density and font scale, truncating the result; 14 sp at density 2
 * and scale 1 gives 28.
 */
package com.brinetec.android.plugin.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * sp to pixels.
 */
public class DensityUtils {

    public static int spToPx(Context context, float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }
}
