/*
 * Asks the package manager whether the context's own package holds the named permission, and is
 * true only for PERMISSION_GRANTED.
 */
package com.brinetec.android.plugin.device;

import android.content.Context;
import android.content.pm.PackageManager;

public class DeviceInfo {

	public static boolean hasPermission(Context context, String permission) {
		return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}
}
