/*
 * Collects device facts for requests: identifiers from the telephony and Wi-Fi services, a root
 * check and the storage state. getDeviceInfo packs several of them into one JSON text.
 */
package com.brinetec.android.plugin.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;

import org.json.JSONObject;

/**
 * Device ids, root and storage state. An id the system refuses is given as "".
 */
public class SystemUtil {

	public static String getIMEI(Context context) {
		try {
			// Any exception, such as a SecurityException without phone-state permission, gives "";
			// a null id from the service is passed through as null.
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getIMSI(Context context) {
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getLocalMacAddress(Context context) {
		try {
			// The Wi-Fi service is taken from the application context, not from the caller's
			// context.
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return wifi.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean isRoot() {
		// Only these two su paths are checked, so a device rooted in any other way reports false.
		return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
	}

	/** The device as JSON text, with the names the init request gives these values. */
	public static String getDeviceInfo(Context context) {
		JSONObject info = new JSONObject();
		try {
			info.put("MobileOS", "2");
			info.put("OsVer", Build.VERSION.RELEASE);
			info.put("Factory", Build.MANUFACTURER);
			info.put("Model", Build.MODEL);
			// JSONObject.put drops the key when the value is null, so a null IMEI or IMSI leaves
			// Imei or Imsi out entirely.
			info.put("Imei", getIMEI(context));
			info.put("Imsi", getIMSI(context));
			info.put("Mac", getLocalMacAddress(context));
			info.put("IsRoot", isRoot() ? "1" : "0");
		} catch (Exception e) {
		}
		return info.toString();
	}

	/** The height of the navigation bar in px. */
	public static int getVrtualBtnHeight(Context context) {
		int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		// Gives 0 when the system has no such dimension; the value is the resource's size and does
		// not show whether a bar is on screen.
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	public static boolean isCanUseSdCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
