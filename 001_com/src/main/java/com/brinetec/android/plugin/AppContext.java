/*
 * Keeps one application context for code running away from any screen; getContext gives null
 * before init and after reset.
 */
package com.brinetec.android.plugin;

import android.content.Context;

/**
 * The one context holder of the plug-ins: the application context of the screen that started one, for the code
 * that reads resources and preferences away from any screen.
 */
public class AppContext {
    private static Context context;

    public static void init(Context ctx) {
        // The application context rather than ctx itself, so this static field never holds on to a
        // finished activity.
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static void reset() {
        context = null;
    }
}
