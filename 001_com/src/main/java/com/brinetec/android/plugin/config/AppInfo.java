/*
 * Static state shared by every screen of a payment. packageName stays null until it is set, and
 * getKey reads PluginData on each call, so it always reflects PluginData's current key.
 */
package com.brinetec.android.plugin.config;

import com.brinetec.android.plugin.pub.PluginData;

/**
 * The state of the payment in progress: the host's package, where the screens find their layouts,
 * and the session 3DES key (PluginData's, sent RSA-encrypted as CommDesKey at init).
 */
public class AppInfo {

	private static String packageName;

	public static void setPackageName(String packageName) {
		AppInfo.packageName = packageName;
	}

	public static String getPackageName() {
		return packageName;
	}

	public static byte[] getKey() {
		return PluginData.getCommDesKey();
	}

	/**
	 * Ends the payment: the next one starts again from doPay's init.
	 */
	public static void reset() {
		packageName = null;
		PluginData.destroy();
	}
}
