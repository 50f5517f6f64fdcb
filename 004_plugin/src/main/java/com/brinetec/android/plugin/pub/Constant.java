package com.brinetec.android.plugin.pub;

/**
 * 常量类
 */
public class Constant {
	
	/** 插件版本号 */
	public static final String PLUGIN_APP_VER = "2.2.0";
	/** 插件渠道号 */
	public static final String PLUGIN_CHANNEL = "200";
	
	/**
	 * 商户输入参数标签
	 */
	/**  支付SessionID */
	public static final String COMM_TRADE_ID = "tradeId";
	
	/**
	 * 公共参数标签
	 */
	/**  操作码 */
	public static final String COMM_TRADE_CODE = "TradeCode";
	/**  手机终端操作系统（Android,Iphone，BlackBerry，Windows Phone等） */
	public static final String COMM_MOBILE_OS = "MobileOS";
	/**  手机操作系统版本 */
	public static final String COMM_OS_VER = "OsVer";
	/**  终端厂商 */
	public static final String COMM_FACTORY = "Factory";
	/**  终端机型 */
	public static final String COMM_MODEL = "Model";
	/**  终端唯一标识 */
	public static final String COMM_IMEI = "Imei";
	/**  IMSI码（用户识别卡） */
	public static final String COMM_IMSI = "Imsi";
	/**  MAC地址 */
	public static final String COMM_MAC = "Mac";
	/**  是否ROOT */
	public static final String COMM_IS_ROOT = "IsRoot";
	/**  渠道号 */
	public static final String COMM_CHANNEL = "Channel";
	/**  插件版本号 */
	public static final String COMM_APP_VER = "AppVer";
	/**  商户公钥索引 */
	public static final String COMM_COMM_P_KEY_INDEX = "CommPKeyIndex";
	/**  商户公钥 */
	public static final String COMM_COMM_P_KEY = "CommPKey";
	/**  PIN公钥索引 */
	public static final String COMM_PIN_P_KEY_INDEX = "PinPKeyIndex";
	/**  PIN公钥 */
	public static final String COMM_PIN_P_KEY = "PinPKey";
	/**  手机LBS定位刷新时间 */
	public static final String COMM_LBS_TIME = "LbsTime";
	/**  最大图片尺寸 */
	public static final String COMM_PHOTO_SIZE = "PhotoSize";
	/**  语音提示时间 */
	public static final String COMM_SOUND_TIME = "SoundTime";
	/**  是否获取短信 */
	public static final String COMM_IS_FETCH_SMS = "IsFetchSms";
	/**  监听短信号码 */
	public static final String COMM_SMS_NUMBER = "SmsNumber";
	/**  提取短信验证码正则式 */
	public static final String COMM_SMS_PATTERN = "SmsPattern";
	/**  客户端短信超时时间（单位：秒） */
	public static final String COMM_CLIENT_TRADE_OUT_TIME = "ClientTradeOutTime";
	/**  给客户端返回的短信验证码超时时间（单位：秒） */
	public static final String COMM_CLIENT_PAY_OUT_TIME = "ClientPayOutTime";
	/**  域名切换时间 */
	public static final String COMM_DNS_SWITCH_TIME = "DnsSwitchTime";
	/**  版本号 */
	public static final String COMM_VERSION = "Version";
	/**  商户号 */
	public static final String COMM_MERCHANT_ID = "MerchantId";
	/**  商户订单号 */
	public static final String COMM_MERCH_ORDER_ID = "MerchOrderId";
	/**  交易金额 */
	public static final String COMM_AMOUNT = "Amount";
	/**  交易日期 */
	public static final String COMM_TRADE_TIME = "TradeTime";
	/**  订单号 */
	public static final String COMM_ORDER_ID = "OrderId";
	/**  数字签名 */
	public static final String COMM_SIGN = "Sign";
	/**  DES秘钥 */
	public static final String COMM_COMM_DES_KEY = "CommDesKey";
	/**  错误信息 */
	public static final String COMM_ERROR_INFO = "ErrorInfo";
	/**  域名索引*/
	public static final String COMM_DOMAIN_INDEX = "DomainIndex";
	/**  LBS*/
	public static final String COMM_GETLBS = "GetLBS";

	/**   生产环境域名 */
	public static final String[] BRINETEC_PLUGIN_PRO_DOMAINS = {"mobile.plugin-pay.example","mobilem.plugin-pay.example","mobileu.plugin-pay.example","mobilet.plugin-pay.example"};
	/**   测试环境域名 */
	public static final String BRINETEC_PLUGIN_TEST_DOMAIN = "testmobile.plugin-pay.example";
	/**   前端模拟后台域名  */
	public static final String BRINETEC_PLUGIN_REPRO_DOMAIN = "epsmobile.plugin-pay.example:9443";


	/**
	 * PluginConfig.buildBaseUrl puts one of these schemes before getDomainHost(). PRO and REPRO
	 * modes both use the production scheme. The order of BRINETEC_PLUGIN_PRO_DOMAINS matters too:
	 * PluginConfig indexes it with a domain index that is saved in preferences and advanced by
	 * switchDomain. Reordering or shortening that list changes which host a saved index selects,
	 * and a saved index past the new end would be out of range.
	 */
	public static final String BRINETEC_PLUGIN_PRO_SCHEME = "https://";
	/**
	 * Used for LOCAL mode and for any unrecognised mode string. Those modes always resolve to
	 * BRINETEC_PLUGIN_TEST_DOMAIN and have no domain switching.
	 */
	public static final String BRINETEC_PLUGIN_TEST_SCHEME = "https://";
	public static final String BRINETEC_PLUGIN_DEV_SCHEME = "http://";

	/**   密码控件后台请求URI */
	public static final String BRINETEC_PLUGIN_URI = "/ppi/plugin/pwdItf.do";
	/**   短信控件后台请求URI */
	public static final String BRINETEC_PLUGIN_SMSURL = "/ppi/plugin/smsCode.do";
	/**   默认配置文件*/
	public static final String BRINETEC_PLUGIN_DEFAULT_CONFIG =
			"{\"ClientErrOutTime\":\"30\",\"SmsNumber\":\"1250000000000001,\",\"IsFetchSms\":\"1\",\"SoundTime\":\"10\""
			+ ",\"LbsTime\":\"3000\",\"SmsPattern\":\"验证码:(\\\\d+)\",\"PhotoSize\":\"500\",\"IsLoadUrlMode\":0}";
	/**   默认密钥文件*/
	public static final String BRINETEC_PLUGIN_DEFAULT_KEY =
			"{\"PinPKey\":\"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDJ1fKGMV\\/yOUnY1ysFCk0yPP4bfOolC\\/nTAyHmoser+1yzeLtyYsfitYonF"
			+ "IsXBKoAYwSAhNE+ZSdXZs4A5zt4EKoU+T3IoByCoKgvpCuOx8rgIAqC3O\\/95pGb9n6rKHR2sz5EPT0aBUUDAB2FJYjA9Sy+kURxa52EOtRKolSmEwID"
			+ "AQAB\",\"PinPKeyIndex\":\"1\",\"CommPKey\":\"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDS4TageE+BMTBTsq\\/fayJZBY6p9jMe3TLBhGJag2dP+"
			+ "vVOJxWwT2guucBMvM+z29d1CIc3LKVbxcO9wF3UBgLbw5F4LpNUeG+KmHyeH\\/qwVWIu13dCsrvqOzUvsJlA9zVA9YVvvCaCfTIHfd\\/bU5KDQeIJpnwYv"
			+ "m5LNCZOFEITFwIDAQAB\",\"CommPKeyIndex\":\"1\"}";
}
