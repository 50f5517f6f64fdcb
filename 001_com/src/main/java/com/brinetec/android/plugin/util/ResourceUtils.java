/*
 * Turns resource names into ids with getIdentifier in the context's own package, so the layouts
 * and ids must exist under these names in that package. The other lookups all build on
 * getResourceId, and the two preference methods work on a private preferences file.
 */
package com.brinetec.android.plugin.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Finds resources by name in the host package, and reads and writes shared preferences.
 */
public class ResourceUtils {

	public static int getResourceId(Context context, String name, String type) {
		// getIdentifier gives 0 when no resource has that name and type; inflateLayout and
		// getString then throw Resources.NotFoundException instead of returning null.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getLayoutId(Context context, String name) {
		return getResourceId(context, name, "layout");
	}

	public static View inflateLayout(Context context, String name) {
		return LayoutInflater.from(context).inflate(getLayoutId(context, name), null);
	}

	public static int getId(Context context, String name) {
		return getResourceId(context, name, "id");
	}

	public static int getStyleId(Context context, String name) {
		return getResourceId(context, name, "style");
	}

	public static int getDrawableId(Context context, String name) {
		return getResourceId(context, name, "drawable");
	}

	public static String getString(Context context, String name) {
		return context.getString(getResourceId(context, name, "string"));
	}

	public static View findViewByName(View root, Context context, String name) {
		return root.findViewById(getId(context, name));
	}

	public static String getPrefString(Context context, String prefsName, String key, String defValue) {
		// MODE_PRIVATE keeps the file to this app, and a missing key gives defValue.
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, defValue);
	}

	/** A null value removes the key. */
	public static void setPrefString(Context context, String prefsName, String key, String value) {
		// commit writes before it returns, and the success flag it returns is ignored.
		context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
