/*
 * Static helpers read by requests and the presenter: getDeviceInfo builds the device fields in a
 * fixed order, getStackTrace formats an exception for Logger, and isActive checks the process
 * list.
 */
package com.brinetec.android.plugin.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.brinetec.android.plugin.AppContext;
import com.brinetec.android.plugin.pub.Constant;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of the host app and its device: whether it is in the foreground, the device fields the platform
 * gets, and an exception's stack trace for the log.
 */
public class AppStateUtils {

	/** MobileOS "2" (Android), OsVer, Factory, Model, Imei, Imsi, Mac and IsRoot ("1" or "0"). */
	public static Map<String, String> getDeviceInfo(Context context) {
		// Insertion order is kept, so the fields reach the request in this order.
		Map<String, String> info = new LinkedHashMap<String, String>();
		info.put(Constant.COMM_MOBILE_OS, "2");
		info.put(Constant.COMM_OS_VER, Build.VERSION.RELEASE);
		info.put(Constant.COMM_FACTORY, Build.MANUFACTURER);
		info.put(Constant.COMM_MODEL, Build.MODEL);
		info.put(Constant.COMM_IMEI, SystemUtil.getIMEI(context));
		info.put(Constant.COMM_IMSI, SystemUtil.getIMSI(context));
		info.put(Constant.COMM_MAC, SystemUtil.getLocalMacAddress(context));
		info.put(Constant.COMM_IS_ROOT, SystemUtil.isRoot() ? "1" : "0");
		return info;
	}

	public static String getStackTrace(Exception e) {
		return Log.getStackTraceString(e);
	}

	/** True while the host app's process is in the foreground. */
	public static boolean isActive() {
		Context context = AppContext.getContext();
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				// Only the process named after the package is matched, so other processes of the
				// same app are not looked at.
				if (process.processName.equals(context.getPackageName())) {
					// Only exact foreground importance counts: a process that is visible but not
					// in the foreground gives false.
					return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		// No process list, or no process with the package's name, counts as not in the foreground.
		return false;
	}
}
