/*
 * Holds the constants the plugin's configuration code shares: the JSON field names under which
 * server replies carry keys and settings, the production, test and EPS host names, the URL pieces
 * PluginConfig joins into the service address, and the default settings and keys written to
 * preferences when nothing is stored yet. The default JSON strings keep every value as a string,
 * which matches how PluginConfig.saveConfigs and saveKeys store merged fields.
 */
package com.brinetec.android.plugin.pub;

/**
 * 项目参数
 */
public class AppConstants {
    public static final int PROTOCOL_VERSION_CODE = 17;
    public final static String VERSION_NAME = "2.2.3";

    /**
     * 应答返回码
     */
    public final static String OK_CODE = "100";

    /**
     * JSON应答字段定义
     */
    public final static String COMM_PKEY_INDEX_KEY = "CommPKeyIndex";
    public final static String COMM_PKEY_KEY = "CommPKey";
    public final static String PIN_PKEY_INDEX_KEY = "PinPKeyIndex";
    public final static String PIN_PKEY_KEY = "PinPKey";
    public final static String LBS_TIME_KEY = "LbsTime";
    public final static String PHOTO_SIZE_KEY = "PhotoSize";
    public final static String SOUND_TIME_KEY = "SoundTime";
    public final static String IS_FETCH_SMS_KEY = "IsFetchSms";
    public final static String SMS_NUMBER_KEY = "SmsNumber";
    public final static String SMS_PATTERN_KEY = "SmsPattern";
    public final static String CLIENT_PAY_OUT_TIME_KEY = "ClientPayOutTime";
    public final static String CLIENT_TRADE_OUT_TIME_KEY = "ClientTradeOutTime";
    /**
     * PluginConfig.loadDomainIndex reads this as the number of whole minutes a saved production
     * host index stays valid, and uses 1440 when the configs lack it.
     */
    public final static String DNS_SWITCH_TIME_KEY = "DnsSwitchTime";
    public final static String CLIENT_ERR_OUT_TIME_KEY = "ClientErrOutTime";
    public final static String GET_LBS_KEY = "GetLBS";

    /**
     * 正式环境多域名设置，DNS设置，超时切换顺序
     */
    public static final String[] MOBILE_HOSTS = {"tmobile.payment.example", "tmobilem.payment.example", "tmobileu.payment.example", "tmobilet.payment.example"};

    /**
     * 测试环境
     */
    public static final String TEST_HOST = "testmobile.payment.example";
    /**
     * This is the only host constant that includes its port, so getHost returns it unchanged and
     * getBaseUrl only adds the https scheme.
     */
    public static final String EPS_HOST = "epsmobile.payment.example:9443";

    public static final String HTTPS_SCHEME = "https://";
    public static final String HTTPS_SCHEME_ALT = "https://";
    public static final String HTTP_SCHEME = "http://";
    /**
     * getServiceUrl appends this after scheme and host, so it must start with a slash. For the
     * test case it gives HTTPS_SCHEME, then TEST_HOST, then this path.
     */
    public static final String ITF_PATH = "/ppi/plugin/itf.do";

    /**
     * 默认配置值，在还未初始化前使用
     */
    public static final String DEFAULT_CONFIG_JSON = "{\"ClientErrOutTime\":\"30\",\"SmsNumber\":\"1000000000000000,\",\"IsFetchSms\":\"1\",\"SoundTime\":\"10\",\"LbsTime\":\"3000\",\"SmsPattern\":\"验证码:(\\\\d+)\",\"PhotoSize\":\"500\"}";

    /**
     * 默认密钥
     */
    public static final String DEFAULT_KEYS_JSON = "{\"PinPKey\":\"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDJ1fKGMV\\/yOUnY1ysFCk0yPP4bfOolC\\/nTAyHmoser+1yzeLtyYsfitYonFIsXBKoAYwSAhNE+ZSdXZs4A5zt4EKoU+T3IoByCoKgvpCuOx8rgIAqC3O\\/95pGb9n6rKHR2sz5EPT0aBUUDAB2FJYjA9Sy+kURxa52EOtRKolSmEwIDAQAB\",\"PinPKeyIndex\":\"1\",\"CommPKey\":\"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDS4TageE+BMTBTsq\\/fayJZBY6p9jMe3TLBhGJag2dP+vVOJxWwT2guucBMvM+z29d1CIc3LKVbxcO9wF3UBgLbw5F4LpNUeG+KmHyeH\\/qwVWIu13dCsrvqOzUvsJlA9zVA9YVvvCaCfTIHfd\\/bU5KDQeIJpnwYvm5LNCZOFEITFwIDAQAB\",\"CommPKeyIndex\":\"1\"}";

}
