/*
 * Thin helpers over Log, Logger and CookieManager, plus a check on AppContext's current context.
 */
package com.brinetec.android.plugin.util;

import android.util.Log;
import android.webkit.CookieManager;

import com.brinetec.android.plugin.AppContext;

/**
 * Error records, and the session cookie handed to the WebView.
 */
public class ExceptionUtils {

    public static String getStackTraceString(Throwable e) {
        return Log.getStackTraceString(e);
    }

    /** Dialogs show only while a plug-in runs, that is while AppContext holds its context. */
    public static boolean isSupported() {
        return AppContext.getContext() != null;
    }

    public static void logError(String code, String msg, Throwable e) {
        // The stack trace follows on a new line only when e is not null, so logError("E1", "x",
        // null) logs "E1 x".
        Logger.error(code + " " + msg + (e == null ? "" : "\n" + getStackTraceString(e)));
    }

    /** cookie is "JSESSIONID=..." */
    public static void saveCookie(String url, String cookie) {
        // Stored in the process-wide CookieManager, so WebView requests to url send it.
        CookieManager.getInstance().setCookie(url, cookie);
    }
}
