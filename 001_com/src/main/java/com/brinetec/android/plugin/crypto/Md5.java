/*
 * Computes MD5 digests, renders them as lowercase hexadecimal text and compares that text with a
 * stored digest. String input becomes bytes with either the platform default charset or a named
 * one and is hashed through MessageDigest. byteArrayToHexString then formats each byte with
 * byteToHexString. The verify methods call the matching encode and compare the strings
 * case-sensitively.
 */
package com.brinetec.android.plugin.crypto;

import java.security.MessageDigest;

public class Md5 {
    /**
     * The table holds lowercase digits only, so every hex string built here uses a–f, and verify
     * never matches an uppercase digest.
     */
    private static final String[] hexDigits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};

    private static String byteToHexString(byte b) {
        int n = b;
        // Java bytes are signed, so adding 256 maps -1 to 255 and keeps both nibble indexes within
        // 0..15.
        if (b < 0) {
            n += 256;
        }
        // Splits the byte into two nibbles: 171 gives high 10 and low 11, producing "ab". Every
        // byte yields exactly two characters.
        int high = n / 16;
        int low = n % 16;
        return String.valueOf(hexDigits[high]) + hexDigits[low];
    }

    public static String byteArrayToHexString(byte[] b) {
        // A 16-byte MD5 digest becomes 32 characters, and an empty array gives an empty string.
        StringBuffer resultSb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            resultSb.append(byteToHexString(b[i]));
        }
        return resultSb.toString();
    }

    /**
     * Returns the raw 16-byte digest, or null when hashing fails, including for a null raw.
     */
    public static byte[] encode(byte[] raw) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(raw);
            return md.digest();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String encode(String passwordStr) {
        String resultStr = null;
        try {
            // Seeding resultStr with the input means that if getInstance fails, the input comes
            // back unchanged; a null input ends as null.
            resultStr = passwordStr;
            MessageDigest md = MessageDigest.getInstance("MD5");
            resultStr = byteArrayToHexString(md.digest(resultStr.getBytes()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultStr;
    }

    public static String encodeUtf8(String passwordStr) {
        return encode(passwordStr, "utf-8");
    }

    public static String encode(String passwordStr, String charsetName) {
        String resultStr = null;
        try {
            resultStr = passwordStr;
            MessageDigest md = MessageDigest.getInstance("MD5");
            resultStr = byteArrayToHexString(md.digest(resultStr.getBytes(charsetName)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultStr;
    }

    /**
     * A null passwordStr makes encode return null; the NullPointerException from equals is then
     * caught, so the answer is false.
     */
    public static boolean verify(String passwordStr, String md5Str) {
        String password = encode(passwordStr);
        try {
            if (password.equals(md5Str)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean verifyUtf8(String passwordStr, String md5Str) {
        return verify(passwordStr, md5Str, "utf-8");
    }

    public static boolean verify(String passwordStr, String md5Str, String charsetName) {
        String password = encode(passwordStr, charsetName);
        try {
            if (password.equals(md5Str)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
