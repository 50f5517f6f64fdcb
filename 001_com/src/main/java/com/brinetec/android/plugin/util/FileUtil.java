/*
 * Tests and deletes paths through java.io.File; delete returns false when nothing was removed.
 */
package com.brinetec.android.plugin.util;

import java.io.File;

public class FileUtil {

	public static boolean isExist(String path) {
		return new File(path).exists();
	}

	public static boolean delete(String path) {
		return new File(path).delete();
	}
}
