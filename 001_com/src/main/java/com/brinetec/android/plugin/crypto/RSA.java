/*
 * Signs data with an RSA private key and encrypts small payloads with an RSA public key taken from
 * a certificate file, a Base64 X.509 key or a PEM-style string. Signing uses MD5withRSA and passes
 * key and signature through OneTwo, while every encryption uses RSA/ECB/PKCS1PADDING and returns
 * Base64 text. getPublicKey serves the encryptForConfig and encryptForPin methods, and its
 * failures surface through rethrow as unchecked exceptions that those callers catch. Apart from
 * sign, the methods report failure by returning an empty string rather than throwing.
 */
package com.brinetec.android.plugin.crypto;

import com.brinetec.android.plugin.util.OneTwo;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSA {
    /**
     * prikeyvalue must convert through OneTwo.two2one into PKCS#8 key bytes. Unlike the encrypt
     * methods, every failure propagates to the caller, and the signature bytes go back out through
     * OneTwo.one2two.
     */
    public static String sign(byte[] raw, String prikeyvalue) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        byte[] encodedKey = OneTwo.two2one(prikeyvalue);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(encodedKey);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        RSAPrivateKey key = (RSAPrivateKey) kf.generatePrivate(keySpec);
        Signature signet = Signature.getInstance("MD5WithRSA");
        signet.initSign(key);
        signet.update(raw);
        byte[] enByte = signet.sign();
        return OneTwo.one2two(enByte);
    }

    /**
     * Reads one certificate from the file at keyFileName. The cast throws ClassCastException when
     * the certificate's key is not RSA.
     */
    private static RSAPublicKey getCertificateKey(String keyFileName) throws IOException, CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        FileInputStream in = new FileInputStream(keyFileName);
        Certificate c = cf.generateCertificate(in);
        in.close();
        return (RSAPublicKey) c.getPublicKey();
    }

    public static String encrypt(byte[] data, String certPath) {
        String result = "";
        try {
            PublicKey key = getCertificateKey(certPath);
            // PKCS#1 v1.5 padding caps the input at the key length in bytes minus 11, e.g. 117
            // bytes for a 1024-bit key. Longer data throws inside doFinal, and the method then
            // returns "".
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // The output is kept as encodeLines returns it, whereas the encryptForConfig and
            // encryptForPin methods strip tabs and line breaks.
            result = Base64.encodeLines(cipher.doFinal(data));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String encryptForConfigLines(byte[] data, String pubkeyvalue) {
        String result = "";
        try {
            // Expects plain Base64 of an X.509 SubjectPublicKeyInfo, read with the package's
            // Base64.decodeLines. PEM markers are not removed here, unlike in getPublicKey.
            byte[] key = Base64.decodeLines(pubkeyvalue);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKey rsaPublicKey = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(key));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);
            result = Base64.encodeLines(cipher.doFinal(data));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String encryptForConfig(String content, String pubkeyvalue) {
        String result = "";
        try {
            PublicKey pub = getPublicKey(pubkeyvalue);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, pub);
            // getBytes uses the platform default charset, so for non-ASCII content the ciphertext
            // depends on the device encoding.
            byte[] code = cipher.doFinal(content.getBytes());
            // Removing tabs, carriage returns and newlines yields a single-line Base64 string.
            result = Base64.encodeLines(code).replaceAll("\t|\r|\n", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Follows the same steps as encryptForConfig(String, String), but takes the key first and the
     * plaintext second. Swapped arguments make getPublicKey fail on the PIN text, and the method
     * then returns "".
     */
    public static String encryptForPin(String pubkeyvalue, String pannumber) {
        String result = "";
        try {
            PublicKey pub = getPublicKey(pubkeyvalue);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, pub);
            byte[] code = cipher.doFinal(pannumber.getBytes());
            result = Base64.encodeLines(code).replaceAll("\t|\r|\n", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static PublicKey getPublicKey(String key) {
        try {
            // Only the PEM BEGIN and END markers are removed before decoding with
            // android.util.Base64.DEFAULT. The remaining bytes must form an X.509
            // SubjectPublicKeyInfo.
            byte[] buffer = android.util.Base64.decode(key.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", ""), android.util.Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
            return keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            // Bad Base64 or key data escapes as the original exception, unchecked. Direct callers
            // see it, while the encrypt methods catch it and return "".
            throw rethrow(e);
        }
    }

    /**
     * In this byte-array variant the caller controls how the data was encoded, avoiding the
     * default-charset conversion of the String overload.
     */
    public static String encryptForConfig(byte[] data, String pubkeyvalue) {
        String result = "";
        try {
            PublicKey pub = getPublicKey(pubkeyvalue);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, pub);
            byte[] code = cipher.doFinal(data);
            result = Base64.encodeLines(code).replaceAll("\t|\r|\n", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception object is thrown with its type
        // intact. The RuntimeException return type lets callers write throw rethrow(e), so the
        // compiler sees that branch end.
        throw (T) thrown;
    }
}
