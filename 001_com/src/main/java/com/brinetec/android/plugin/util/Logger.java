/*
 * All three levels write under the tag "brinetec" only while enabled is true; it starts false, so
 * nothing is logged before setEnabled(true).
 */
package com.brinetec.android.plugin.util;

import android.util.Log;

/**
 * The SDK's log, off until the host turns it on.
 */
public class Logger {
    private static final String TAG = "brinetec";
    private static boolean enabled = false;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void debug(String msg) {
        if (enabled) Log.d(TAG, msg);
    }

    public static void info(String msg) {
        if (enabled) Log.i(TAG, msg);
    }

    public static void error(String msg) {
        if (enabled) Log.e(TAG, msg);
    }
}
