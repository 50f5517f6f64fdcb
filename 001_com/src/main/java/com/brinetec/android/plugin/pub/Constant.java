/*
 * Holds the plugin's fixed values: its version, version code and channel, the temporary file names
 * for recording, camera, photo and video, and the parameter names used as keys in interface
 * messages. It also holds the log tag and the server domains, schemes and request path. Two JSON
 * strings hold a default configuration and a default pair of communication and PIN public keys
 * with their indexes. Nothing here changes at run time. The key names must match the keys found in
 * the configuration and key JSON objects that other classes read.
 */
package com.brinetec.android.plugin.pub;

public class Constant {
	// 插件版本信息
	public static final String PLUGIN_APP_VER = "2.1.8";
	// 插件版本号
	public static final int PLUGIN_APP_VER_CODE = 10;
	// 插件渠道号
	public static final String PLUGIN_CHANNEL = "100";

	/** 临时文件名称 */
	// 录音临时文件名称
	public static final String TEMP_RECORD_NAME = "brinetecRecord.mp3";
	// 拍照临时文件名称
	public static final String TEMP_CAMERA_NAME = "brinetecCamera.jpg";
	// 相册临时文件名称
	public static final String TEMP_PHOTO_NAME = "brinetecPhoto.jpg";
	// 视频临时文件名称
	public static final String TEMP_VIDEO_NAME = "brinetecVedio.mp4";

	/** 临时文件路径 */
	// 录音文件
	public static final String TEMP_RECORD_PATH = TEMP_RECORD_NAME;
	// 拍照文件
	public static final String TEMP_CAMERA_PATH = TEMP_CAMERA_NAME;
	// 相册文件
	public static final String TEMP_PHOTO_PATH = TEMP_PHOTO_NAME;
	// 视频文件
	public static final String TEMP_VIDEO_PATH = TEMP_VIDEO_NAME;

	/** 接口参数名称 */
	public static final String COMM_TRADE_ID = "tradeId"; // 交易id
	/**
	 * Parameter names are case-sensitive and are used exactly as written. A JSON lookup with a
	 * different case would miss the key.
	 */
	public static final String COMM_TRADE_CODE = "TradeCode"; // 交易码
	public static final String COMM_MOBILE_OS = "MobileOS"; // 移动系统
	public static final String COMM_OS_VER = "OsVer"; // 移动系统版本
	public static final String COMM_FACTORY = "Factory"; // 厂商信息
	public static final String COMM_MODEL = "Model"; // 终端设备型号
	public static final String COMM_IMEI = "Imei"; // IMEI
	public static final String COMM_IMSI = "Imsi"; // IMSI
	public static final String COMM_MAC = "Mac"; // MAC地址
	public static final String COMM_IS_ROOT = "IsRoot"; // 是否root
	public static final String COMM_VEDIO_TIME = "VedioTime"; // 视频时长
	public static final String COMM_VEDIO_WIDTH = "VedioWidth"; // 视频宽度
	public static final String COMM_VEDIO_HEIGHT = "VedioHeight"; // 视频高度
	public static final String COMM_CHANNEL = "Channel"; // 渠道类型标记
	public static final String COMM_APP_VER = "AppVer"; // APP版本
	/**
	 * These four names are also the keys inside BRINETEC_PLUGIN_DEFAULT_KEY, so renaming one here
	 * means changing the default key JSON to match.
	 */
	public static final String COMM_COMM_P_KEY_INDEX = "CommPKeyIndex"; // 通讯公钥索引
	public static final String COMM_COMM_P_KEY = "CommPKey"; // 通讯公钥
	public static final String COMM_PIN_P_KEY_INDEX = "PinPKeyIndex"; // 银行卡PIN公钥索引
	public static final String COMM_PIN_P_KEY = "PinPKey"; // 银行卡PIN公钥
	/**
	 * LBSTool.registerLocationListener parses this value as an integer and passes it to
	 * requestLocationUpdates as the minimum time between updates in milliseconds. It uses 1000
	 * when the value is missing or not a number. The default configuration gives "3000".
	 */
	public static final String COMM_LBS_TIME = "LbsTime"; // LBS更新间隔
	/**
	 * The default configuration gives PhotoSize "500", SoundTime "10" and ClientErrOutTime "30",
	 * all stored as strings.
	 */
	public static final String COMM_PHOTO_SIZE = "PhotoSize"; // 照片最大处理大小
	public static final String COMM_SOUND_TIME = "SoundTime"; // 录音时长
	public static final String COMM_IS_FETCH_SMS = "IsFetchSms"; // 是否启用短信读取
	public static final String COMM_SMS_NUMBER = "SmsNumber"; // 读取指定号码短信
	public static final String COMM_SMS_PATTERN = "SmsPattern"; // 读取短信格式
	public static final String COMM_CLIENT_ERR_OUT_TIME = "ClientErrOutTime"; // 客户端错误提示自动返回时间
	/**
	 * PluginData.getTradeOutTime looks up the literal "ClientTradeOutTime" rather than this
	 * constant, so the two must stay equal. The value is in seconds, with 60 when it is absent.
	 */
	public static final String COMM_CLIENT_TRADE_OUT_TIME = "ClientTradeOutTime"; // 客户端交易错误提示自动返回时间
	public static final String COMM_CLIENT_PAY_OUT_TIME = "ClientPayOutTime"; // 客户端支付结果提示自动返回时间
	public static final String COMM_DNS_SWITCH_TIME = "DnsSwitchTime"; // DNS切换时间

	/**
	 * This second group names order and merchant fields such as amount, order ids and signature,
	 * as opposed to the device and configuration fields above.
	 */
	public static final String COMM_VERSION = "Version"; // 接口版本号
	public static final String COMM_MERCHANT_ID = "MerchantId"; // 商户号
	public static final String COMM_MERCH_ORDER_ID = "MerchOrderId"; // 商户交易订单号
	public static final String COMM_AMOUNT = "Amount"; // 交易金额
	public static final String COMM_TRADE_TIME = "TradeTime"; // 交易时间
	public static final String COMM_ORDER_ID = "OrderId"; // 订单号
	public static final String COMM_SIGN = "Sign"; // 签名
	public static final String COMM_COMM_DES_KEY = "CommDesKey"; // 通讯DESkey
	public static final String COMM_ERROR_INFO = "ErrorInfo"; // 错误信息
	public static final String COMM_DOMAIN_INDEX = "DomainIndex"; // 域名索引
	public static final String COMM_GETLBS = "GetLBS"; // 是否获取LBS信息

	/**
	 * Tag string for Android log output.
	 */
	public static final String LOG_TAG_NAME = "brinetec"; // LOG名称

	// 域名部分
	public static final String[] BRINETEC_PLUGIN_PRO_DOMAINS = {
			"mobile.plugin-host.example", "mobilem.plugin-host.example", "mobileu.plugin-host.example",
			"mobilet.plugin-host.example" };
	/**
	 * The test and repro hosts are single names. The repro host carries its own port, 9443, so no
	 * port needs adding to it.
	 */
	public static final String BRINETEC_PLUGIN_TEST_DOMAIN = "testmobile.plugin-host.example";
	public static final String BRINETEC_PLUGIN_REPRO_DOMAIN = "epsmobile.plugin-host.example:9443";
	public static final String BRINETEC_PLUGIN_PRO_SCHEME = "https://";
	public static final String BRINETEC_PLUGIN_TEST_SCHEME = "https://";
	public static final String BRINETEC_PLUGIN_DEV_SCHEME = "http://";
	/**
	 * Request path shared by every host in this class.
	 */
	public static final String BRINETEC_PLUGIN_URI = "/ppi/plugin/itf.do";
	// 插件默认配置值
	public static final String BRINETEC_PLUGIN_DEFAULT_CONFIG = "{\"ClientErrOutTime\":\"30\",\"SmsNumber\":\"1069000000000000,\",\"IsFetchSms\":\"1\",\"SoundTime\":\"10\",\"LbsTime\":\"3000\",\"SmsPattern\":\"验证码:(\\\\d+)\",\"PhotoSize\":\"500\"}";
	// 插件默认密钥值
	public static final String BRINETEC_PLUGIN_DEFAULT_KEY = "{\"PinPKey\":\"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDJ1fKGMV\\/yOUnY1ysFCk0yPP4bfOolC\\/nTAyHmoser+1yzeLtyYsfitYonFIsXBKoAYwSAhNE+ZSdXZs4A5zt4EKoU+T3IoByCoKgvpCuOx8rgIAqC3O\\/95pGb9n6rKHR2sz5EPT0aBUUDAB2FJYjA9Sy+kURxa52EOtRKolSmEwIDAQAB\",\"PinPKeyIndex\":\"1\",\"CommPKey\":\"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDS4TageE+BMTBTsq\\/fayJZBY6p9jMe3TLBhGJag2dP+vVOJxWwT2guucBMvM+z29d1CIc3LKVbxcO9wF3UBgLbw5F4LpNUeG+KmHyeH\\/qwVWIu13dCsrvqOzUvsJlA9zVA9YVvvCaCfTIHfd\\/bU5KDQeIJpnwYvm5LNCZOFEITFwIDAQAB\",\"CommPKeyIndex\":\"1\"}";
}
