/*
 * Returns the display metrics, such as density and pixel size, held by the given context's
 * resources.
 */
package com.brinetec.android.plugin.view.datepick.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen's metrics for the date picker dialogs.
 */
public class DisplayUtils {

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
