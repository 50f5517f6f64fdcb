/*
 * Keeps the plugin's runtime state in static fields: the environment code, the production domain
 * rotation, and the key and config JSON handed to PluginData. initEnv must run first, because env
 * selects the preference store, file folder and host that every other method uses. initAppPath
 * then sets the preference keys that initAppKey and initAppConfig read, and initDomainIndex reads
 * DnsSwitchTime from the loaded config. Key and config JSON are stored as strings in that
 * preference store. The key JSON is encrypted with TripleDesCipher under a per-install random data
 * key and checked against a stored Md5.
 */
package com.brinetec.android.plugin.pub;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.brinetec.android.plugin.crypto.Md5;
import com.brinetec.android.plugin.crypto.TripleDesCipher;
import com.brinetec.android.plugin.util.FileUtil;
import com.brinetec.android.plugin.util.OneTwo;
import com.brinetec.android.plugin.util.ResourceUtils;

import java.io.File;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginUtil {
	
	/* 配置文件与密钥文件的名称 */
	private static final String KEY_PATH = "brinetec_plugin_keys.js";
	private static final String KEY_MD5_PATH = "brinetec_plugin_key_md5";
	private static final String CONFIG_PATH = "brinetec_plugin_config.js";
	
	/* 运行环境 */
	private final static String ENV_TEST = "00";
	private final static String ENV_PRO = "01";
	private final static String ENV_DEV = "02"; 
	private final static String ENV_REPRO = "03";
	/**
	 * Set only by initEnv. Any code other than the named ones falls back to the test host, and 03
	 * also shares the test store and folder names.
	 */
	private static String env;
	private static String envDevIp;
	private static String envDevPort;
	
	/* 当前DOMAIN的索引值(生产环境) */
	private static int domainIndex; 
	
	/* 当前域名(生产环境)错误次数 */
	private static int domainErrCount; 
	
	/**
	 * 
	 * 描述: 初始化运行环境
	 *   
	 * @param context
	 * @param env            运行环境( 00 测试 ,01 生产)
	 * @param envDevIp
	 * @param envDevPort
	 */
	public static void initEnv(Context context,String env, String envDevIp, String envDevPort) {
		// Resetting the index and error count here means initDomainIndex must be called afterwards
		// to restore a saved production domain.
		PluginUtil.env = env;
		PluginUtil.envDevIp = envDevIp;
		PluginUtil.envDevPort = envDevPort;
		
		// 初始化域名索引值
		domainIndex = 0; 
		// 初始化域名错误次数
		domainErrCount = 0; 
	}
	
	/**
	 * 
	 * 描述: 初始化域名索引值
	 *   
	 * @param context
	 */
	public static void initDomainIndex(Context context) {
		// Dev and test each have a single host, so the index is pinned to 0; every other code
		// looks for a saved index.
		if (ENV_DEV.equals(env) || ENV_TEST.equals(env)) {
			domainIndex = 0;
		} else {		
			String innerDomainIndex = ResourceUtils.getPrefString(context, 
					getSharedPreferencesName(), "domainIndex", null);
			String lastSaveDomainTime = ResourceUtils.getPrefString(context, 
					getSharedPreferencesName(), "lastSaveDomainTime", null);
			// A saved index is reused only while it is younger than DnsSwitchTime minutes, taken
			// from the config and defaulting to 1440.
			if (innerDomainIndex!=null){ 
				long lastTime = Long.parseLong(lastSaveDomainTime);
				int dnsSwitchTime = 1440; // 默认一天时间
				JSONObject jsonConfig;
				if ((jsonConfig=PluginData.getJsonConfig())!=null &&
						jsonConfig.has("DnsSwitchTime")) {
					try {
						// getInt also accepts numeric strings such as those updateAppConfig
						// stores; any failure keeps the default.
						dnsSwitchTime = jsonConfig.getInt("DnsSwitchTime"); 
					} catch (Exception e) {
					}
				}
				long currTime = (new Date()).getTime();
				// Converts minutes to milliseconds: 1440*60*1000 = 86,400,000 ms, so with the
				// default a saved index expires one day after saveSussDomain stored it.
				if ((currTime-lastTime)>(dnsSwitchTime*60*1000)) {
					// 保存的域名信息已过期
					domainIndex = 0; 
				} else {
					domainIndex = Integer.parseInt(innerDomainIndex);
				}
			} else {
				domainIndex = 0;
			}
			
			// 初始化域名错误次数
			domainErrCount = 0;
		}
	}
	
	/**
	 * 
	 * 描述: 初始化配置文件和密钥文件的路径
	 * 
	 * @param context
	 */
	public static void initAppPath(Context context) {
		PluginData.setAppKeyPath(KEY_PATH);
		PluginData.setAppKeyMd5Path(KEY_MD5_PATH);
		PluginData.setAppConfigPath(CONFIG_PATH);
	}

	/**
	 * 
	 * 描述: 初始化密钥文件
	 */
	public static void initAppKey(Context context) {
		// Decrypts the stored key text with the data key and accepts it only if its Md5 matches
		// the stored digest byte for byte; otherwise it reseeds from the built-in keys.
		try {
			String keyPath = PluginData.getAppKeyPath();
			String keyMd5Path = PluginData.getAppKeyMd5Path();
			
			/* 1, 获取（生成）数据密钥 */
			byte[] keyByte = getDataKey(context);
			byte[] keys = null;
			
			String savedKeys = ResourceUtils.getPrefString(context, 
					getSharedPreferencesName(), keyPath, "null");
			// The string "null" is the lookup default and means nothing has been stored yet.
			if (!"null".equals(savedKeys)) {
				byte[] decryptKeys = TripleDesCipher.decrypt(keyByte, OneTwo.two2one(savedKeys));
				if (decryptKeys != null) {
					byte[] saveDecryptKeysMd5 = OneTwo.two2one(ResourceUtils.getPrefString(context, 
							getSharedPreferencesName(), keyMd5Path, "null"));
					byte[] decryptKeysMd5 = Md5.encode(decryptKeys);
					
					// 判断密钥是否被篡改了(保存的密钥进行MD5验算)
					boolean isCheckTrue = true;
					// A missing digest or a length mismatch counts as a failure, so the loop below
					// never reads past either array.
					if (saveDecryptKeysMd5==null || decryptKeysMd5==null
									|| saveDecryptKeysMd5.length!=decryptKeysMd5.length) {
						isCheckTrue = false;
					} else {
						for (int i = 0; i < decryptKeysMd5.length; i++) {
							if (saveDecryptKeysMd5[i] != decryptKeysMd5[i]) {
								isCheckTrue = false;
								break;
							}
						}
					}
					
					if (isCheckTrue) { // 验算成功
						keys = decryptKeys;
					}
				}
			}
			
			// Reseeding overwrites both stored entries, so keys merged by updateAppKey are
			// replaced whenever decryption or the digest check fails.
			if (keys == null) { // 未保存、解密失败或验算失败
				keys = initAppKey(context, keyPath, keyMd5Path, keyByte);
			}
			
			JSONObject jsonKey = new JSONObject(new String(keys, "utf-8")); // 存入内存
			
			// 2, 获取（生成）通信密钥
			byte[] comKey = getRandomBytes(24); // 生成密钥
			
			// The communication key is regenerated on every call and never persisted, so each
			// initAppKey gives encryptWith3Des a new 24-byte key.
			PluginData.setJsonKey(jsonKey);
			PluginData.setCommDesKey(comKey);
		} catch (Exception e) {
			// Checked exceptions such as encoding or JSON errors propagate unwrapped through
			// sneakyThrow.
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * 
	 * 描述: 初始化配置文件数据
	 * 
	 * @param context
	 */
	public static void initAppConfig(Context context) {
		// 初始化配置文件数据（JSON字符串）
		JSONObject jsonConfig = null;
		// On first run this seeds a default JSON and stores it under the config path; later runs
		// parse whatever updateAppConfig last saved.
		try {
			byte[] config = null;
			String strConfig = ResourceUtils.getPrefString(context, 
					getSharedPreferencesName(), PluginData.getAppConfigPath(), "null");
			if ("null".equals(strConfig)) {
				// All default values are strings, which getConfigValue returns as stored.
				strConfig = "{\"ClientErrOutTime\":\"30\",\"SmsNumber\":\"1069000000000000,\","
						+ "\"IsFetchSms\":\"1\",\"SoundTime\":\"10\",\"LbsTime\":\"3000\","
						+ "\"SmsPattern\":\"验证码:(\\\\d+)\",\"PhotoSize\":\"500\"}";
				config = strConfig.getBytes("utf-8");
				ResourceUtils.setPrefString(context, getSharedPreferencesName(), 
						PluginData.getAppConfigPath(), new String(config));
			} else {
				config = ResourceUtils.getPrefString(context, 
						getSharedPreferencesName(), PluginData.getAppConfigPath(), "null").getBytes();
			}
			jsonConfig = new JSONObject(new String(config, "utf-8")); // 存入内存
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
		// Reached only when parsing succeeded, so a failure never replaces the config already in
		// PluginData.
		PluginData.setJsonConfig(jsonConfig);
	}
	
	/**
	 * 
	 * 描述 : 保存json数据到配置中
	 * 
	 * @param context
	 * @param json
	 */
	public static void updateAppConfig(Context context, JSONObject json) {
		// Copies only the listed keys from the server JSON, each as a string, into the config
		// initAppConfig loaded, then rewrites the whole stored text; other keys in json are
		// ignored.
		try {
			JSONObject config = PluginData.getJsonConfig();
			String configPath = PluginData.getAppConfigPath();
			// 合并服务端下发的配置项
			if (json.has("GetLBS")) {
				config.put("GetLBS", json.getString("GetLBS"));
			}
			if (json.has("LbsTime")) {
				config.put("LbsTime", json.getString("LbsTime"));
			}
			if (json.has("PhotoSize")) {
				config.put("PhotoSize", json.getString("PhotoSize"));
			}
			if (json.has("SoundTime")) {
				config.put("SoundTime", json.getString("SoundTime"));
			}
			if (json.has("SmsNumber")) {
				config.put("SmsNumber", json.getString("SmsNumber"));
			}
			if (json.has("SmsPattern")) {
				config.put("SmsPattern", json.getString("SmsPattern"));
			}
			if (json.has("IsFetchSms")) {
				config.put("IsFetchSms", json.getString("IsFetchSms"));
			}
			if (json.has("ClientTradeOutTime")) {
				config.put("ClientTradeOutTime", json.getString("ClientTradeOutTime"));
			}
			if (json.has("ClientPayOutTime")) {
				config.put("ClientPayOutTime", json.getString("ClientPayOutTime"));
			}
			// DnsSwitchTime is stored as a string; initDomainIndex parses it with getInt on its
			// next call.
			if (json.has("DnsSwitchTime")) {
				config.put("DnsSwitchTime", json.getString("DnsSwitchTime"));
			}
			byte[] configByte = config.toString().getBytes("utf-8");
			ResourceUtils.setPrefString(context, getSharedPreferencesName(), configPath, new String(configByte));
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * 
	 * 描述 : 保存密钥数据
	 * 
	 * @param json
	 * @param context
	 */
	public static void updateAppKey(JSONObject json, Context context) {
		// Merges the server's public keys and indexes into the in-memory key JSON, then
		// re-encrypts the whole JSON and stores it with its Md5 so the next initAppKey passes
		// verification.
		try {
			JSONObject jsonKey = PluginData.getJsonKey();
			String filePath = PluginData.getAppKeyPath();
			String fileMd5Path = PluginData.getAppKeyMd5Path();
			// 合并服务端下发的公钥及索引
			if (json.has("CommPKeyIndex")) {
				jsonKey.put("CommPKeyIndex", json.getString("CommPKeyIndex"));
			}
			if (json.has("CommPKey")) {
				jsonKey.put("CommPKey", json.getString("CommPKey"));
			}
			if (json.has("PinPKeyIndex")) {
				jsonKey.put("PinPKeyIndex", json.getString("PinPKeyIndex"));
			}
			if (json.has("PinPKey")) {
				jsonKey.put("PinPKey", json.getString("PinPKey"));
			}

			// Returns the same stored data key initAppKey used, so the new ciphertext stays
			// decryptable.
			byte[] dataKey = getDataKey(context);
			
			// 将密钥转成byte数组
			byte[] jsonKeyByte = jsonKey.toString().getBytes("utf-8");
			
			// 数据加密
			byte[] jsonKeyEncode = TripleDesCipher.encrypt(dataKey, jsonKeyByte);
			
			// 获取原始数据的MD5码
			byte[] jsonKeyEncodeMd5 = Md5.encode(jsonKeyByte);

			// 将加密后的数据与MD5的数据存到SharedPreferences中
			ResourceUtils.setPrefString(context, getSharedPreferencesName(), 
					fileMd5Path, OneTwo.one2two(jsonKeyEncodeMd5));
			// The digest and ciphertext must be updated together, or the check in initAppKey fails
			// and the built-in keys return.
			ResourceUtils.setPrefString(context, getSharedPreferencesName(), 
					filePath, OneTwo.one2two(jsonKeyEncode));
		} catch (Exception e) {
			throw sneakyThrow(e);
		} 
	}
	
	/**
	 * 
	 * 描述 : 根据键名获取配置文件中的值
	 * 
	 * @param key 键名称
	 * @return
	 */
	public static String getConfigValue(String key) {
		// Returns null when the key is absent or anything else fails, since every exception is
		// swallowed.
		String strValue = null;
		try {
			JSONObject config = PluginData.getJsonConfig();
			strValue = config.getString(key);
		} catch (Exception e) {
		}
		return strValue;
	}
	
	/**
	 * 
	 * 描述 : 根据键名获取密钥
	 * 
	 * @param key 键名称
	 * @return
	 */
	public static String getKey(String key) {
		// Only JSONException is caught, so a missing key yields null with a printed stack trace.
		String strValue = null;
		try {
			strValue = (PluginData.getJsonKey()).getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return strValue;
	}
	
	/**
	 * 
	 * 描述: 获取保存当前域名(生产环境)的索引值
	 *   
	 * @return
	 */
	public static int getDomainIndex () {
		return domainIndex;
	}
	
	/**
	 * 
	 * 描述: 获取域名
	 *   
	 * @return
	 */
	public static String getDomain() {
		String ipPort = null;
		if (ENV_PRO.equals(env)) {
			ipPort = Constant.BRINETEC_PLUGIN_PRO_DOMAINS[domainIndex];
		} else if (ENV_DEV.equals(env)) {
			ipPort = envDevIp+("80".equals(envDevPort) ? "" : ":" + envDevPort);
		} else if (ENV_REPRO.equals(env)) {
			ipPort = "eps-mobile.example:9443";
		} else {
			ipPort = "testmobile.example"; // 默认测试环境
		}
		return ipPort;
	}
	
	/**
	 * 
	 * 描述: 获取域名URL地址
	 *   
	 * @return
	 */
	public static String getDomainUrl() {
		String domainUrl = "";
		// Only dev uses plain http; every other environment uses https.
		if (ENV_PRO.equals(env)) {
			domainUrl = new StringBuilder("https://").append(getDomain()).toString();
		} else if (ENV_DEV.equals(env)) {
			domainUrl = new StringBuilder("http://").append(getDomain()).toString();
		} else if (ENV_REPRO.equals(env)) {
			domainUrl = new StringBuilder("https://").append(getDomain()).toString();
		} else {
			domainUrl = new StringBuilder("https://").append(getDomain()).toString(); // 默认测试环境
		}
		
		return domainUrl;
	}
	
	/**
	 * 
	 * 描述 : 获取沟通URL地址
	 * 
	 * @return
	 */
	public static String getCommUrl() {
		return new StringBuilder(getDomainUrl()).
			append("/ppi/plugin/itf.do").toString();
	}
	
	/**
	 * 
	 * 描述: 更改域名
	 * 
	 * @return	
	 */
	public static boolean changeDomain() {
		// Returns true when another production host is left to retry. The error count caps
		// switches at list length minus one. With three domains starting at index 2, the calls
		// move to 0, then 1, and the third returns false, so each host is tried once.
		if (!ENV_PRO.equals(env)) { // 不是生产环境
			return false;
		}
		
		// 错误次数增加
		domainErrCount++;
		
		// 当前错误次数是否超过域名总数
		if (domainErrCount >= Constant.BRINETEC_PLUGIN_PRO_DOMAINS.length) {
			return false;
		}
		
		// 域名索引增加
		domainIndex++;
		
		// 当前索引是否超过域名总数
		if (domainIndex >= Constant.BRINETEC_PLUGIN_PRO_DOMAINS.length) {
			domainIndex = 0; // 重新索引
		}
		return true;
	}
	
	/**
	 * 
	 * 描述: 保存成功通信域名
	 *   
	 * @param context
	 */
	public static void saveSussDomain(Context context) {
		// Stores the index together with the time. initDomainIndex parses the time whenever an
		// index exists, and reuses the index until DnsSwitchTime passes.
		if (!ENV_PRO.equals(env)) { // 不是生产环境
			return;
		}
		
		// 保存当前域名索引值
		ResourceUtils.setPrefString(context, 
				getSharedPreferencesName(), "domainIndex", domainIndex+"");
		
		// 保存时间
		ResourceUtils.setPrefString(context, 
				getSharedPreferencesName(), "lastSaveDomainTime", (new Date()).getTime()+"");
	}
	
	/**
	 * 
	 * 描述: 退出资源
	 * 
	 * @param act
	 */
	public static void exitPlugin(Activity act) {
		// 删除拍摄照片生成的临时文件
		try {
			// Each temporary file is deleted in its own try, so one failure stops neither the
			// other deletions nor the finish call.
			String fileName = getTempFilePath(act, "brinetecCamera.jpg");
			if (FileUtil.isExist(fileName)) {
				FileUtil.delete(fileName);
				Log.d("brinetec", "成功删除:"+fileName);
			} 
		} catch (Exception e) {

		}
		
		// 删除照片临时文件
		try {
			String fileName = getTempFilePath(act, "brinetecPhoto.jpg");
			if (FileUtil.isExist(fileName)) {
				FileUtil.delete(fileName);
				Log.d("brinetec", "成功删除:"+fileName);
			} 
		} catch (Exception e) {

		}
		
		// 删除视频拍摄生成的临时文件
		try {
			String fileName = getTempFilePath(act, "brinetecVedio.mp4");
			if (FileUtil.isExist(fileName)) {
				FileUtil.delete(fileName);
				Log.d("brinetec", "成功删除:"+fileName);
			} 
		} catch (Exception e) {

		}
		
		// 删除声音录制生成的临时文件
		try {
			String fileName = getTempFilePath(act, "brinetecRecord.mp3");
			if (FileUtil.isExist(fileName)) {
				FileUtil.delete(fileName);
				Log.d("brinetec", "成功删除:"+fileName);
			} 
		} catch (Exception e) {

		}
		
		act.finish();
	}
	
	/**
	 * 
	 * 描述: 用3des加密方式加密数据
	 *   
	 * @param src
	 * @return
	 */
	public static String encryptWith3Des(String src) {
		// Uses the session key from initAppKey and returns null on any exception.
		String result = null;
		byte[] srcByte = null;
		try {
			srcByte = src.getBytes("utf-8");
			srcByte = TripleDesCipher.encrypt(PluginData.getCommDesKey(), srcByte);
			result = OneTwo.one2two(srcByte);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 
	 * 描述: 获取保存信息的文件名
	 *   
	 * @return
	 */
	public static String getSharedPreferencesName() {
		// The store name follows env, so keys, config and domain state are kept apart per
		// environment.
		String sharedPreferencesName;
		if (ENV_PRO.equals(env)) {
			sharedPreferencesName = "brinetecPreferencesPro";
		} else if (ENV_DEV.equals(env)) {
			sharedPreferencesName = "brinetecPreferencesDev";
		} else {
			sharedPreferencesName = "brinetecPreferencesTest";
		}
		
		return sharedPreferencesName;
	}
	
	/**
	 * 
	 * 描述 : 返回文件存放的目录
	 * 
	 * @param path 文件的路径
	 * @return
	 */
	public static final String getFileDir(String path) {
		// Creates the per-environment subfolder under path if it is absent and returns its path
		// either way.
		String name = "brinetecPluginTest";
		if (env.equals(PluginUtil.ENV_PRO)) {
			name = "brinetecPluginPro";
		} else if (env.equals(PluginUtil.ENV_DEV)) {
			name = "brinetecPluginDev";
		}
		
		path = new StringBuilder(String.valueOf(path)).append(File.separator).append(name).toString();
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
		return path;
	}

	/** The temporary file of that name in getFileDir of the app's external files folder. */
	public static String getTempFilePath(Context context, String fileName) {
		return getFileDir(context.getExternalFilesDir(null).getPath()) + File.separator + fileName;
	}
	
	/**
	 * 
	 * 描述: 初始化应用密钥文件
	 * 
	 * @param context
	 * @return
	 */
	private static byte[] initAppKey(Context context, String filePath,
			 String fileMd5Path, byte[] keyByte) {
		// Seeds the built-in key JSON: stores its Md5 and its TripleDesCipher ciphertext in
		// OneTwo.one2two text form, and returns the plaintext so the caller can parse it without
		// decrypting.
		String jsonKey = "{\"PinPKey\":\""
				+ "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQ"
				+ "DJ1fKGMV\\/yOUnY1ysFCk0yPP4bfOolC\\/"
				+ "nTAyHmoser+1yzeLtyYsfitYonFIsXBKoAYwSAhNE+ZS"
				+ "dXZs4A5zt4EKoU+T3IoByCoKgvpCuOx8rgIAqC3O"
				+ "\\/95pGb9n6rKHR2sz5EPT0aBUUDAB2FJYjA9Sy+kURxa52EOtRKol"
				+ "SmEwIDAQAB\",\"PinPKeyIndex\":\"1\"," + "\"CommPKey\":\""
				+ "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQ"
				+ "DS4TageE+BMTBTsq\\/fayJZBY6p9jMe3TLBhGJag2dP"
				+ "+vVOJxWwT2guucBMvM+z29d1CIc3LKVbxcO9wF3UBgLbw5F4Lp"
				+ "NUeG+KmHyeH\\/qwVWIu13dCsrvqOzUvsJlA9zVA9YVvvCaCfTIHfd\\/bU"
				+ "5KDQeIJpnwYvm5LNCZOFEITFwIDAQAB\","
				+ "\"CommPKeyIndex\":\"1\"}";
		byte[] keyStrByte = null;
		byte[] encryptedKey = null;
		try {
			// 将自带的密钥转成byte
			keyStrByte = jsonKey.getBytes("utf-8");
	
			// 将密钥进行3des加密
			encryptedKey = TripleDesCipher.encrypt(keyByte, keyStrByte);
			// 将密钥进行MD5验算
			byte[] keyByteMd5 = Md5.encode(keyStrByte);
			
			String keyMd5Text = OneTwo.one2two(keyByteMd5);
			String encryptedKeyText = OneTwo.one2two(encryptedKey);
			Log.d("brinetec", encryptedKeyText);
			ResourceUtils.setPrefString(context, getSharedPreferencesName(), 
					fileMd5Path, keyMd5Text);
			ResourceUtils.setPrefString(context, getSharedPreferencesName(), 
					filePath, encryptedKeyText);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
		
		return keyStrByte;
	}
	
	/**
	 * 
	 * 描述: 获取数据密钥
	 *   
	 * @param context
	 * @return
	 */
	private static byte[] getDataKey(Context context) {
		// Generated once per preference store as 24 random bytes, the triple-DES key length, and
		// reused afterwards; a different data key cannot decrypt the stored key text, so
		// initAppKey would reseed.
		byte[] keyByte = null;
		String key = null;
		key = ResourceUtils.getPrefString(context, 
				getSharedPreferencesName(), "DataKey", null);
		if (key==null) { // 第一次生成密钥，然后保存
			keyByte = getRandomBytes(24); 
			key = OneTwo.one2two(keyByte);
			ResourceUtils.setPrefString(context, 
					getSharedPreferencesName(), "DataKey", key);
		} else {
			keyByte = OneTwo.two2one(key);
		}		
		return keyByte;
	}
	
	/**
	 * 
	 * 描述: 生成随机数
	 * 
	 * @param len
	 * @return
	 */
	private static byte[] getRandomBytes(int len) {
		// A non-positive length returns null.
		if (len <= 0) {
			return null;
		}
		byte[] bytes = new byte[len];
		Random random = new SecureRandom();
		for (int i = 0; i < len; i++) {
			// nextInt(256) gives 0 to 255; the byte cast wraps 128 to 255 into -128 to -1.
			bytes[i] = (byte) random.nextInt(256); // 产生随机字节 0-255
		}
		return bytes;
	}
	
	/**
	 * 
	 * 描述: 不声明地重新抛出异常
	 * 
	 * @param thrown
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call, so checked exceptions pass without a
		// throws clause; the return type lets callers write throw sneakyThrow(e) to end the
		// branch.
		throw (T) thrown;
	}
}
