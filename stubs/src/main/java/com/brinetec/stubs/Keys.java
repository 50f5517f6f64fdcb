// A stand-in for the payment platform (the real server can't be had): the RSA key pairs it makes at start and hands
// to the plug-ins through the init key update, and the decryption of what the plug-ins send with them.
package com.brinetec.stubs;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class Keys {
    /** Index "1" is the plug-ins' built-in key; each server start takes a new index, so a stale key is told apart. */
    private static final AtomicInteger NEXT_INDEX = new AtomicInteger(2);

    final String index = String.valueOf(NEXT_INDEX.getAndIncrement());
    private final KeyPair comm = generate();
    private final KeyPair pin = generate();

    /** Base64 of the X.509 public key, no PEM header: the `CommPKey`/`PinPKey` of the key update. */
    String commPublicKey() {
        return Base64.getEncoder().encodeToString(comm.getPublic().getEncoded());
    }

    String pinPublicKey() {
        return Base64.getEncoder().encodeToString(pin.getPublic().getEncoded());
    }

    /** The session's 24-byte 3DES key out of `CommDesKey`, or null when it isn't one sealed with this CommPKey. */
    byte[] commDesKey(String commDesKey) {
        byte[] key = rsa(comm.getPrivate(), commDesKey);
        return key != null && key.length == 24 ? key : null;
    }

    /** The text of a PIN or card block sealed with PinPKey, or null. */
    String pinBlock(String block) {
        byte[] text = rsa(pin.getPrivate(), block);
        return text == null ? null : new String(text, StandardCharsets.UTF_8);
    }

    /** Decrypts a hex value made with the session's 3DES key (PPI_location, lbs, data3DesEnc); null if it isn't one. */
    static String tripleDes(byte[] key, String hex) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
            return new String(cipher.doFinal(HexFormat.of().parseHex(hex.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] rsa(PrivateKey key, String sealed) {
        if (sealed == null || sealed.isEmpty()) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(base64(sealed));
        } catch (Exception e) {
            return null;
        }
    }

    /** Base64 as a form may bring it: line breaks dropped, a '+' that came unescaped (a space) put back. */
    static byte[] base64(String text) {
        return Base64.getDecoder().decode(text.replaceAll("[\\r\\n\\t]", "").replace(' ', '+'));
    }

    private static KeyPair generate() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
