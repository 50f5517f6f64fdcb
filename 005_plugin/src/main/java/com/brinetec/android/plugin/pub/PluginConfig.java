/*
 * Keeps the plugin's process-wide session state in the static ConfigCache holder and backs it with
 * an Android preferences file chosen by environment. setEnvironment should come first, because the
 * preference file, host, URL and domain methods all branch on the cached env; an unset env falls
 * to the test file and test host. loadConfigs and loadKeys fill the cache, writing AppConstants
 * defaults when nothing usable is stored, and the getters reload lazily after clearCache. Stored
 * keys are encrypted with a per-file data key and checked against an MD5 digest, and each loadKeys
 * draws a fresh session key.
 */
package com.brinetec.android.plugin.pub;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.brinetec.android.plugin.crypto.Md5;
import com.brinetec.android.plugin.crypto.TripleDesCipher;
import com.brinetec.android.plugin.util.ExceptionUtils;
import com.brinetec.android.plugin.util.Logger;
import com.brinetec.android.plugin.util.OneTwo;
import com.brinetec.android.plugin.util.PathUtils;
import com.brinetec.android.plugin.util.ResourceUtils;

import java.security.SecureRandom;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginConfig {
    /**
     * These are the preference names for the encrypted keys JSON, its MD5 digest and the plain
     * configs JSON. Each lives inside the env-specific file from getPrefsName.
     */
    private static final String PREF_KEYS_NAME = "brinetec_plugin_keys_name";

    private static final String PREF_KEYS_MD5_NAME = "brinetec_plugin_keys_md5_name";
    private static final String PREF_CONFIGS_NAME = "brinetec_plugin_configs_name";

    /**
     * These codes are compared with ConfigCache.env. Any other value, null included, is handled
     * like ENV_TEST by getHost, getBaseUrl and getPrefsName.
     */
    private static final String ENV_TEST = "00";
    private static final String ENV_PRO = "01";
    private static final String ENV_DEV = "02";
    private static final String ENV_EPS = "03";


    /**
     * This only clears memory; the preferences stay, so the lazy getters can reload from them.
     * domainIndex and domainRetry are not reset here. Because env becomes null, later calls use
     * the test host and test file until setEnvironment runs again.
     */
    public static void clearCache() {
        ConfigCache.accessToken = null;
        ConfigCache.configs = null;
        ConfigCache.keysJson = null;
        ConfigCache.keyBytes = null;
        ConfigCache.photoPath = null;
        ConfigCache.env = null;
        ConfigCache.host = null;
        ConfigCache.port = null;
    }

    /**
     * Resets the domain counters, so a new environment starts at the first production host with a
     * full set of retries.
     */
    public static void setEnvironment(String env, String host, String port) {
        ConfigCache.env = env;
        ConfigCache.host = host;
        ConfigCache.port = port;
        ConfigCache.domainIndex = 0;
        ConfigCache.domainRetry = 0;
    }

    /**
     * Restores the production host index that saveDomainIndex wrote, but only while it is younger
     * than DnsSwitchTime minutes.
     */
    public static void loadDomainIndex(Context context) {
        // 测试和开发没有切换域名，恒为0
        if (ENV_DEV.equals(ConfigCache.env) || ENV_TEST.equals(ConfigCache.env)) {
            ConfigCache.domainIndex = 0;
            return;
        }

        String index = ResourceUtils.getPrefString(context, getPrefsName(), "domainIndex", null);
        String lastTime = ResourceUtils.getPrefString(context, getPrefsName(), "lastSaveDomainTime", null);
        if (index != null) {
            try {
                // A missing or unparsable timestamp throws here (Long.parseLong(null) does too),
                // and the catch falls back to index 0.
                long lastLong = Long.parseLong(lastTime);
                int minute = 1440;
                JSONObject config = getConfigsJson(context);
                if (config != null) {
                    if (config.has(AppConstants.DNS_SWITCH_TIME_KEY)) {
                        minute = config.getInt(AppConstants.DNS_SWITCH_TIME_KEY);
                    }
                }

                // 超过有效时间后回到首个域名
                if (new Date().getTime() - lastLong > minute * 60 * 1000) {
                    ConfigCache.domainIndex = 0;
                } else {
                    ConfigCache.domainIndex = Integer.parseInt(index);
                }
            } catch (Exception e) {
                ConfigCache.domainIndex = 0;
                Logger.error(ExceptionUtils.getStackTraceString(e));
            }
        } else {
            ConfigCache.domainIndex = 0;
        }
        ConfigCache.domainRetry = 0;
    }

    /**
     * 从本地存储加载通讯密钥，并生成新的会话密钥
     */
    public static void loadKeys(Context context) throws Exception {
        byte[] key = getDataKey(context);
        byte[] json;
        // 如果本地不存在
        if (TextUtils.isEmpty(ResourceUtils.getPrefString(context, getPrefsName(), PREF_KEYS_NAME, "")) || TextUtils.isEmpty(ResourceUtils.getPrefString(context, getPrefsName(), PREF_KEYS_MD5_NAME, ""))) {
            json = storeDefaultKeys(context, PREF_KEYS_NAME, PREF_KEYS_MD5_NAME, key);
        } else {
            json = TripleDesCipher.decrypt(key, OneTwo.two2one(ResourceUtils.getPrefString(context, getPrefsName(), PREF_KEYS_NAME, "")));
            // 解密失败，返回默认的密钥串
            if (json == null) {
                json = storeDefaultKeys(context, PREF_KEYS_NAME, PREF_KEYS_MD5_NAME, key);
            } else {
                byte[] srcKeyMd5 = OneTwo.two2one(ResourceUtils.getPrefString(context, getPrefsName(), PREF_KEYS_MD5_NAME, ""));
                // The digest is recomputed over the decrypted plaintext, the same bytes that
                // saveKeys and storeDefaultKeys digest before they encrypt.
                byte[] destKeyMd5 = Md5.encode(json);
                if (srcKeyMd5 == null || destKeyMd5 == null || srcKeyMd5.length != destKeyMd5.length) {// 源码指纹或目标码指纹异常，返回默认的密钥串
                    json = storeDefaultKeys(context, PREF_KEYS_NAME, PREF_KEYS_MD5_NAME, key);
                } else {
                    // This compares the digests byte by byte. Any differing byte rewrites storage
                    // with the defaults and swaps json for the default plaintext.
                    for (int i = 0; i < destKeyMd5.length; i++) {// 校验指纹
                        if (srcKeyMd5[i] != destKeyMd5[i]) {// 指纹比对失败，返回默认的密钥串
                            json = storeDefaultKeys(context, PREF_KEYS_NAME, PREF_KEYS_MD5_NAME, key);
                            continue;
                        }
                    }
                }
            }
        }
        // If the text isn't a JSON object, this throws JSONException to the caller.
        JSONObject keysJson = new JSONObject(new String(json, "utf-8"));
        // A new 24-byte session key is drawn on every call, replacing any key that setKeyBytes had
        // set.
        byte[] keyBytes = randomBytes(24);
        ConfigCache.keysJson = keysJson;
        ConfigCache.keyBytes = keyBytes;
    }

    /**
     * 保存密钥配置
     */
    public static void saveKeys(JSONObject data, Context context) throws Exception {
        // Merges only those of the four key fields present in data and leaves the other stored
        // fields as they were. getString stores numbers as their string form.
        JSONObject json = getKeysJson(context);
        if (data.has(AppConstants.COMM_PKEY_INDEX_KEY))
            json.put(AppConstants.COMM_PKEY_INDEX_KEY, data.getString(AppConstants.COMM_PKEY_INDEX_KEY));
        if (data.has(AppConstants.COMM_PKEY_KEY))
            json.put(AppConstants.COMM_PKEY_KEY, data.getString(AppConstants.COMM_PKEY_KEY));
        if (data.has(AppConstants.PIN_PKEY_INDEX_KEY))
            json.put(AppConstants.PIN_PKEY_INDEX_KEY, data.getString(AppConstants.PIN_PKEY_INDEX_KEY));
        if (data.has(AppConstants.PIN_PKEY_KEY))
            json.put(AppConstants.PIN_PKEY_KEY, data.getString(AppConstants.PIN_PKEY_KEY));

        byte[] key = getDataKey(context);
        byte[] srcBytes = json.toString().getBytes("utf-8");
        byte[] destBytes = TripleDesCipher.encrypt(key, srcBytes);
        byte[] digest = Md5.encode(srcBytes);
        // The digest covers the plaintext and the ciphertext is stored beside it, so loadKeys can
        // decrypt and verify the pair. A mismatch there discards these keys for the defaults.
        ResourceUtils.setPrefString(context, getPrefsName(), PREF_KEYS_MD5_NAME, OneTwo.one2two(digest));
        ResourceUtils.setPrefString(context, getPrefsName(), PREF_KEYS_NAME, OneTwo.one2two(destBytes));
        ConfigCache.keysJson = json;
    }

    /**
     * 从本地存储加载配置参数，不存在时保存默认配置
     */
    public static void loadConfigs(Context context) throws Exception {
        // Only an empty stored string brings in the defaults. Stored text that fails to parse
        // makes the JSONObject constructor throw to the caller.
        String json = ResourceUtils.getPrefString(context, getPrefsName(), PREF_CONFIGS_NAME, "");
        if (TextUtils.isEmpty(json)) {
            json = AppConstants.DEFAULT_CONFIG_JSON;
            ResourceUtils.setPrefString(context, getPrefsName(), PREF_CONFIGS_NAME, json);
        }
        JSONObject configJson = new JSONObject(json);
        ConfigCache.configs = configJson;
    }

    /**
     * 保存模块变量配置
     */
    public static void saveConfigs(Context context, JSONObject data) throws Exception {
        // Like saveKeys, this copies just the listed fields, as strings, and ignores any other key
        // in data.
        JSONObject json = getConfigsJson(context);

        // 定位开关
        if (data.has(AppConstants.GET_LBS_KEY))
            json.put(AppConstants.GET_LBS_KEY, data.getString(AppConstants.GET_LBS_KEY));
        // 定位时间
        if (data.has(AppConstants.LBS_TIME_KEY))
            json.put(AppConstants.LBS_TIME_KEY, data.getString(AppConstants.LBS_TIME_KEY));
        // 图片缩放后的大小
        if (data.has(AppConstants.PHOTO_SIZE_KEY))
            json.put(AppConstants.PHOTO_SIZE_KEY, data.getString(AppConstants.PHOTO_SIZE_KEY));
        // 录音时间
        if (data.has(AppConstants.SOUND_TIME_KEY))
            json.put(AppConstants.SOUND_TIME_KEY, data.getString(AppConstants.SOUND_TIME_KEY));
        // 短信下发号码
        if (data.has(AppConstants.SMS_NUMBER_KEY))
            json.put(AppConstants.SMS_NUMBER_KEY, data.getString(AppConstants.SMS_NUMBER_KEY));
        // 短信识别码正则式
        if (data.has(AppConstants.SMS_PATTERN_KEY))
            json.put(AppConstants.SMS_PATTERN_KEY, data.getString(AppConstants.SMS_PATTERN_KEY));
        // 短信识别开关
        if (data.has(AppConstants.IS_FETCH_SMS_KEY))
            json.put(AppConstants.IS_FETCH_SMS_KEY, data.getString(AppConstants.IS_FETCH_SMS_KEY));
        // 交易超时时间
        if (data.has(AppConstants.CLIENT_TRADE_OUT_TIME_KEY))
            json.put(AppConstants.CLIENT_TRADE_OUT_TIME_KEY, data.getString(AppConstants.CLIENT_TRADE_OUT_TIME_KEY));
        // 支付超时时间
        if (data.has(AppConstants.CLIENT_PAY_OUT_TIME_KEY))
            json.put(AppConstants.CLIENT_PAY_OUT_TIME_KEY, data.getString(AppConstants.CLIENT_PAY_OUT_TIME_KEY));
        // DNS切换记录的有效分钟数，超过后回到首个域名
        if (data.has(AppConstants.DNS_SWITCH_TIME_KEY))
            json.put(AppConstants.DNS_SWITCH_TIME_KEY, data.getString(AppConstants.DNS_SWITCH_TIME_KEY));

        ResourceUtils.setPrefString(context, getPrefsName(), PREF_CONFIGS_NAME, json.toString());
        ConfigCache.configs = json;
    }

    /**
     * Every failure, whether a null config object or a missing key, is swallowed and reported as
     * null.
     */
    public static String getConfigValue(Context context, String key) {
        try {
            JSONObject configs = getConfigsJson(context);
            return configs.getString(key);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * A missing key raises JSONException, and keys that can't be loaded leave keys null, so it returns null.
     */
    public static String getKeyValue(Context context, String key) {
        try {
            JSONObject keys = getKeysJson(context);
            return keys.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getDomainIndex() {
        return ConfigCache.domainIndex;
    }

    /**
     * Production picks from MOBILE_HOSTS by domainIndex. Dev uses the host and port from
     * setEnvironment and drops port 80: host "dev.local" with port "8080" gives "dev.local:8080",
     * and with "80" it gives just "dev.local".
     */
    public static String getHost() {
        if (ENV_PRO.equals(ConfigCache.env)) {
            return AppConstants.MOBILE_HOSTS[ConfigCache.domainIndex];
        } else if (ENV_DEV.equals(ConfigCache.env)) {
            return ConfigCache.host + ("80".equals(ConfigCache.port) ? "" : (":" + ConfigCache.port));
        } else if (ENV_EPS.equals(ConfigCache.env)) {
            return AppConstants.EPS_HOST;
        } else {
            return AppConstants.TEST_HOST;
        }
    }

    /**
     * Only the dev environment uses plain http.
     */
    public static String getBaseUrl() {
        String baseUrl;
        if (ENV_PRO.equals(ConfigCache.env)) {
            baseUrl = AppConstants.HTTPS_SCHEME + getHost();
        } else if (ENV_DEV.equals(ConfigCache.env)) {
            baseUrl = AppConstants.HTTP_SCHEME + getHost();
        } else if (ENV_EPS.equals(ConfigCache.env)) {
            baseUrl = AppConstants.HTTPS_SCHEME + getHost();
        } else {
            baseUrl = AppConstants.HTTPS_SCHEME + getHost();
        }
        return baseUrl;
    }

    public static String getServiceUrl() {
        return getBaseUrl() + AppConstants.ITF_PATH;
    }

    /**
     * Returns whether another production host is left to try; domainRetry counts calls since the
     * last reset. With four hosts, the first three calls move on and return true, and the fourth
     * returns false without moving. Starting from index 2, the tries go 2, 3, 0, 1, so each host
     * gets one turn.
     */
    public static boolean switchDomain() {
        if (!ENV_PRO.equals(ConfigCache.env)) {
            return false;
        }

        ConfigCache.domainRetry++;
        if (ConfigCache.domainRetry >= AppConstants.MOBILE_HOSTS.length) {
            return false;
        }

        ConfigCache.domainIndex++;
        if (ConfigCache.domainIndex >= AppConstants.MOBILE_HOSTS.length) {
            ConfigCache.domainIndex = 0;
        }

        return true;
    }

    /**
     * Stores the current index with a millisecond timestamp, which loadDomainIndex later compares
     * against DnsSwitchTime.
     */
    public static void saveDomainIndex(Context context) {
        if (!ENV_PRO.equals(ConfigCache.env)) {
            return;
        }

        ResourceUtils.setPrefString(context, getPrefsName(), "domainIndex", String.valueOf(ConfigCache.domainIndex));

        Date date = new Date();
        ResourceUtils.setPrefString(context, getPrefsName(), "lastSaveDomainTime", String.valueOf(date.getTime()));
    }

    /**
     * The finally block finishes the activity even if deleting the data directory throws; that
     * failure is only logged.
     */
    public static void finishActivity(Activity context) {
        try {
            PathUtils.deleteDir(PathUtils.getDataDir(context.getApplicationContext()));
        } catch (Exception e) {
            Logger.error(ExceptionUtils.getStackTraceString(e));
        } finally {
            context.finish();
        }
    }

    /**
     * 加密字符串
     */
    public static String encryptString(String src) {
        // Uses the session key from loadKeys or setKeyBytes and turns the ciphertext into a string
        // with OneTwo.one2two. Any exception, a null src included, yields null.
        try {
            return OneTwo.one2two(TripleDesCipher.encrypt(getKeyBytes(), src.getBytes("utf-8")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 获取文件名
     */
    public static String getPrefsName() {
        // Each environment has its own file, so the data key, stored keys, configs and domain
        // state stay apart. EPS and an unset env share the test file.
        String prefsName;
        if (ENV_PRO.equals(ConfigCache.env)) {
            prefsName = "brinetecPreferencesPro";
        } else if (ENV_DEV.equals(ConfigCache.env)) {
            prefsName = "brinetecPreferencesDev";
        } else {
            prefsName = "brinetecPreferencesTest";
        }

        return prefsName;
    }

    /**
     * 保存默认的通讯密钥
     */
    private static byte[] storeDefaultKeys(Context context, String keyName, String keyMd5Name, byte[] key) throws Exception {
        // Returns the plaintext, not the ciphertext, so loadKeys can parse it without decrypting
        // again.
        byte[] srcBytes = AppConstants.DEFAULT_KEYS_JSON.getBytes("utf-8");
        byte[] destBytes = TripleDesCipher.encrypt(key, srcBytes);
        String md5 = OneTwo.one2two(Md5.encode(srcBytes));
        String des = OneTwo.one2two(destBytes);
        ResourceUtils.setPrefString(context, getPrefsName(), keyMd5Name, md5);
        ResourceUtils.setPrefString(context, getPrefsName(), keyName, des);
        return srcBytes;
    }

    /**
     * 获取数据密钥
     */
    public static byte[] getDataKey(Context context) throws Exception {
        // The data key is created once per preference file from 24 random bytes, the key length
        // triple DES takes. After that it is read back with OneTwo.two2one.
        String keyName = "DataKey";
        byte[] key;
        String tempKey = ResourceUtils.getPrefString(context, getPrefsName(), keyName, null);
        if (tempKey == null) {
            key = randomBytes(24);
            tempKey = OneTwo.one2two(key);
            ResourceUtils.setPrefString(context, getPrefsName(), keyName, tempKey);
        } else {
            key = OneTwo.two2one(tempKey);
        }
        return key;
    }

    /**
     * 获取指定数量的随机字节
     */
    private static byte[] randomBytes(int num) {
        // Each byte comes from nextInt(256), 0 to 255, and the cast turns values above 127
        // negative: 200 becomes -56.
        if (num < 1)
            return null;
        byte[] bytes = new byte[num];
        SecureRandom rand = new SecureRandom();
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) rand.nextInt(256);
        }
        return bytes;
    }

    public static void setKeyBytes(String hexKey) {
        try {
            // If the conversion throws, the assignment doesn't happen and the previous session key
            // stays.
            ConfigCache.keyBytes = OneTwo.two2one(hexKey);
        } catch (Exception e) {
            Logger.error(ExceptionUtils.getStackTraceString(e));
        }
    }

    public static byte[] getKeyBytes() {
        return ConfigCache.keyBytes;
    }

    /** The session key, hex, as the saved state keeps it. */
    public static String getCommDesKey() {
        return OneTwo.one2two(ConfigCache.keyBytes);
    }

    public static void setCommDesKey(String hexKey) {
        setKeyBytes(hexKey);
    }

    /**
     * Lazily decrypts the stored keys when the cache is empty. Unlike loadKeys, it neither checks
     * the digest nor falls back to defaults. On any failure it logs, returns null and caches
     * nothing, so the next call tries again.
     */
    public static JSONObject getKeysJson(Context context) {
        JSONObject keysJson = ConfigCache.keysJson;
        if (null == keysJson) {
            try {
                byte[] key = getDataKey(context);
                byte[] srcKeyBytes = OneTwo.two2one(ResourceUtils.getPrefString(context.getApplicationContext(), getPrefsName(), PREF_KEYS_NAME, ""));
                byte[] keysBytes = TripleDesCipher.decrypt(key, srcKeyBytes);
                keysJson = new JSONObject(new String(keysBytes, "utf-8"));
                ConfigCache.keysJson = keysJson;
            } catch (Exception e) {
                Logger.error(ExceptionUtils.getStackTraceString(e));
            }
        }
        return keysJson;
    }

    public static void setAccessToken(String accessToken) {
        ConfigCache.accessToken = accessToken;
    }

    public static String getAccessToken() {
        return ConfigCache.accessToken;
    }

    public static String getPhotoPath() {
        return ConfigCache.photoPath;
    }

    public static void setPhotoPath(String photoPath) {
        ConfigCache.photoPath = photoPath;
    }

    /**
     * 加载配置参数
     */
    public static JSONObject getConfigsJson(Context context) {
        // Lazy in the same way as getKeysJson. Text that doesn't parse is logged, null is returned
        // and nothing is cached.
        JSONObject configJson = ConfigCache.configs;
        if (null == configJson) {
            String configs = ResourceUtils.getPrefString(context.getApplicationContext(), getPrefsName(), PREF_CONFIGS_NAME, "");
            try {
                configJson = new JSONObject(configs);
                ConfigCache.configs = configJson;
            } catch (JSONException e) {
                Logger.error(ExceptionUtils.getStackTraceString(e));
            }
        }

        return configJson;
    }

    /**
     * Process-wide state behind every static method of PluginConfig. It lives only in memory,
     * while the preferences hold whatever must outlast the process.
     */
    private static class ConfigCache {
        private static String accessToken;
        private static JSONObject configs;
        private static JSONObject keysJson;
        private static String photoPath;
        private static byte[] keyBytes;
        private static String env;
        private static String host;
        private static String port;
        /**
         * This is an index into AppConstants.MOBILE_HOSTS, kept in range by the wrap-around in
         * switchDomain. domainRetry counts the switchDomain calls since setEnvironment or
         * loadDomainIndex last reset it.
         */
        private static int domainIndex;
        private static int domainRetry;
    }
}
