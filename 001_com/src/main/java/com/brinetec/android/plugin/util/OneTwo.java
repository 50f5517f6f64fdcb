/*
 * Converts between raw bytes and their hex text with a pair of inverse methods.
 */
package com.brinetec.android.plugin.util;

/**
 * Bytes to upper-case hex text (one byte, two chars) and back.
 */
public class OneTwo {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String one2two(byte[] src) {
		StringBuilder sb = new StringBuilder(src.length * 2);
		for (byte b : src) {
			// Masking after the shift drops the sign bits: byte -1 shifts to -1, masks to 15 and
			// gives "FF".
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}

	/** Returns null when the text is null or not hex. */
	public static byte[] two2one(String src) {
		if (src == null || src.length() % 2 != 0) {
			return null;
		}
		byte[] result = new byte[src.length() / 2];
		for (int i = 0; i < result.length; i++) {
			// Character.digit also accepts lower case, so "0a" and "0A" both decode to 10.
			int hi = Character.digit(src.charAt(2 * i), 16);
			int lo = Character.digit(src.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				return null;
			}
			result[i] = (byte) ((hi << 4) | lo);
		}
		return result;
	}
}
