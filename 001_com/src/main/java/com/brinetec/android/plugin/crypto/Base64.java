/*
 * Wraps the MIME coder of java.util.Base64: encoded lines end in CRLF, and decodeLines throws
 * IllegalArgumentException when the padding is wrong.
 */
package com.brinetec.android.plugin.crypto;

/**
 * MIME base64: encodeLines breaks the text into 76-char lines, decodeLines skips whitespace.
 */
public class Base64 {

	public static String encodeLines(byte[] src) {
		return java.util.Base64.getMimeEncoder().encodeToString(src);
	}

	public static byte[] decodeLines(String src) {
		return java.util.Base64.getMimeDecoder().decode(src);
	}
}
