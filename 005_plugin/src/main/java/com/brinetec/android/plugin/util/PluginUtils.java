/*
 * Static checks around permissions, the main looper and running services, each answered from
 * platform calls.
 */
package com.brinetec.android.plugin.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;

/**
 * Run-time permissions, threads and services of the plug-in's screen.
 */
public class PluginUtils {

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            // Checks against this process's own pid and uid; an empty list returns true.
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** The answer comes to the Activity's onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, int requestCode, String[] permissions) {
        // Below API 23 nothing is asked, so no onRequestPermissionsResult callback follows.
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    public static boolean isAllGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // An empty result array, which the platform gives when the request is interrupted, counts
        // as not granted.
        return grantResults.length > 0;
    }

    public static boolean isMainThread() {
        // A thread without a looper gets null here and so returns false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isServiceRunning(Context context, Class<?> service) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares fully qualified class names; Integer.MAX_VALUE asks for every running service
        // the platform will list.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
