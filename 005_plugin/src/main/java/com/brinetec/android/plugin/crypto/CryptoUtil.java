/*
 * Seals and opens text for the saved state with the data key that PluginConfig stores, writing the
 * 3DES output as hex. Both directions read that stored key on every call, so they agree only while
 * it stays the same.
 */
package com.brinetec.android.plugin.crypto;

import com.brinetec.android.plugin.AppContext;
import com.brinetec.android.plugin.pub.PluginConfig;
import com.brinetec.android.plugin.util.OneTwo;

import java.nio.charset.StandardCharsets;

/**
 * Text sealed for the saved state with the stored data key (3DES, hex), so that it outlives the process.
 */
public class CryptoUtil {

    public static String encrypt(String text) throws Exception {
        byte[] key = PluginConfig.getDataKey(AppContext.getContext());
        // UTF-8 on both sides, so the text comes back unchanged.
        return OneTwo.one2two(TripleDesCipher.encrypt(key, text.getBytes(StandardCharsets.UTF_8)));
    }

    /** null if it doesn't decrypt. */
    public static String decrypt(String sealed) throws Exception {
        byte[] text = TripleDesCipher.decrypt(PluginConfig.getDataKey(AppContext.getContext()), OneTwo.two2one(sealed));
        return text == null ? null : new String(text, StandardCharsets.UTF_8);
    }
}
