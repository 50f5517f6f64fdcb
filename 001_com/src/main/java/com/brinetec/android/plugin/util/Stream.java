/*
 * Wraps a string's UTF-8 bytes in an in-memory stream; a null string throws NullPointerException.
 */
package com.brinetec.android.plugin.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Stream {

	public static InputStream String2InputStream(String str) {
		return new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8));
	}
}
