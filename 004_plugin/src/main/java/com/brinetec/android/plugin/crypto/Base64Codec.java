/*
 * Converts key-entry bytes to text and back with android.util.Base64; a caller must check decode
 * for null, since malformed text does not come back as an exception.
 */
package com.brinetec.android.plugin.crypto;

/**
 * Base64 of the stored key entries: one line when encoding; decode gives null for text that isn't base64.
 */
public class Base64Codec {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String text) {
		try {
			return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
