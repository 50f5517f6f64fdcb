/*
 * Converts dp sizes to pixels and builds text colours with two states.
 */
package com.brinetec.android.plugin.view.datepick.util;

import android.content.Context;
import android.content.res.ColorStateList;

/**
 * Sizes and text colours of the date picker dialogs.
 */
public class LayoutUtils {

    /** dp to pixels. */
    public static int toPixels(Context context, int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // becomes 5.0, then 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** normal, and the other colour while pressed or disabled. */
    public static ColorStateList createTextColor(int normal, int pressedOrDisabled) {
        // States match from first to last and the empty set matches everything, so it must stay
        // last, and pressed is checked before disabled.
        int[][] states = {{android.R.attr.state_pressed}, {-android.R.attr.state_enabled}, {}};
        return new ColorStateList(states, new int[]{pressedOrDisabled, pressedOrDisabled, normal});
    }
}
