package com.brinetec.android.plugin.util;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmptyArray(Object[] array) {
		return array == null || array.length == 0;
	}
}
