/*
 * Encrypts and decrypts byte arrays with Triple DES in ECB mode with PKCS5 padding. Each call
 * builds a fresh key and cipher. Both methods catch every exception, print its stack trace and
 * return null, so callers must check the result for null instead of catching.
 */
package com.brinetec.android.plugin.crypto;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 3DES encryption and Decryption
 */
public class TripleDesCipher {
    private static final String ALGORITHM = "DESede";
    /**
     * PKCS5 padding pads to the 8-byte block size, so a 10-byte input encrypts to 16 bytes and a
     * 16-byte input to 24.
     */
    public static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

    /**
     * 3des encryption
     * @param key secret key
     * @param data The data to be encrypted
     * @return encrypted data, or null on failure
     */
    public static byte[] encrypt(byte[] key, byte[] data) {
        try {
            // DESedeKeySpec uses the first 24 bytes of the key, and a shorter key throws
            // InvalidKeyException, which ends in a null return.
            DESedeKeySpec keySpec = new DESedeKeySpec(key);
            SecretKey secretKey = SecretKeyFactory.getInstance(ALGORITHM)
                    .generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 3des decryption
     * @param key secret key
     * @param ciphertext The data to be decrypted
     * @return decrypted data, or null on failure
     */
    public static byte[] decrypt(byte[] key, byte[] ciphertext) {
        try {
            DESedeKeySpec keySpec = new DESedeKeySpec(key);
            SecretKey secretKey = SecretKeyFactory.getInstance(ALGORITHM)
                    .generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            // A wrong key or a ciphertext whose length is not a multiple of 8 makes doFinal throw,
            // so the method returns null.
            return cipher.doFinal(ciphertext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
