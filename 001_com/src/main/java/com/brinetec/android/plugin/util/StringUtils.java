/*
 * Null-safe emptiness checks: null and zero length both count as empty, but whitespace such as " "
 * does not.
 */
package com.brinetec.android.plugin.util;

import java.util.Collection;
import java.util.Map;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmptyArray(Object[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	/**
	 * A separate overload is needed because a primitive array cannot be passed as Object[].
	 */
	public static boolean isEmptyArray(double[] array) {
		return array == null || array.length == 0;
	}
}
