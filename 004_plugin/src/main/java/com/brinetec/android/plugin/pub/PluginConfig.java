/*
 * Keeps the plugin's environment mode and backend host choice in static state, and loads and saves
 * the backend public keys and parameter settings in a per-environment preference store reached
 * through ResourceUtils. init must run first, because getPrefsName and every URL and domain
 * decision read envMode. initFileNames must run before loadKeys, saveKeys, loadConfig and
 * saveConfig, which read their storage names from PluginSession, and loadConfig should run before
 * loadDomainIndex so the DnsSwitchTime setting is available. Keys are stored triple-DES encrypted
 * under a random data key kept in the same preferences, next to an MD5 of the plaintext. A
 * missing, undecryptable or mismatched copy is replaced by Constant's defaults.
 */
package com.brinetec.android.plugin.pub;

import android.content.Context;

import com.brinetec.android.plugin.crypto.Base64Codec;
import com.brinetec.android.plugin.crypto.Md5;
import com.brinetec.android.plugin.crypto.TripleDesCipher;
import com.brinetec.android.plugin.util.ResourceUtils;

import java.security.SecureRandom;
import java.util.Date;

import org.json.JSONObject;

/**
 * 系统配置，包括后台公钥和参数
 */
public class PluginConfig{

	//公钥配置
	private static final String KEYS_FILE_NAME = "brinetec_plugin_keys.js";

	//公钥MD5
	private static final String KEY_MD5_NAME = "brinetec_plugin_key_md5";

	//参数配置
	private static final String CONFIG_FILE_NAME = "brinetec_plugin_config.js";

	//正式环境
	private static final String MODE_PRO = "01";

	//开发环境
	private static final String MODE_DEV = "02";

	//前模拟
	private static final String MODE_REPRO = "03";

	//本地环境
	private static final String MODE_LOCAL = "00";

	//生产、测试、开发
	private static String envMode;

	//开发环境域名
	private static String devHost;

	//开发环境端口
	private static String devPort;

	//域名索引号
	private static int domainIndex;

	//重试域名次数
	private static int domainRetryCount;

	/**
	 * 初始化插件配置
	 * @param currEnvMode 环境模式
	 * @param devHost 开发环境域名
	 * @param devPort 开发环境端口
	 */
	public static void init(String currEnvMode,String devHost,String devPort){
		// Both counters restart at zero here, so switchDomain begins a fresh round, and
		// loadDomainIndex may later replace the index.
		envMode = currEnvMode;
		PluginConfig.devHost = devHost;
		PluginConfig.devPort = devPort;
		domainIndex = 0;
		domainRetryCount = 0;
	}

	/**
	 * 加载域名索引
	 * @param context 上下文
	 */
	public static void loadDomainIndex(Context context){
		// REPRO, LOCAL and DEV always start at index 0. PRO and any unrecognised mode read the
		// saved index.
		if(MODE_DEV.equals(envMode) || MODE_LOCAL.equals(envMode) || MODE_REPRO.equals(envMode)){
			domainIndex = 0;
			return;
		}
		String index = ResourceUtils.getPrefString(context, getPrefsName(), "domainIndex",  null);
		String time = ResourceUtils.getPrefString(context, getPrefsName(), "lastSaveDomainTime", null);

		if(index != null){
			// The saved time is epoch milliseconds written by saveDomainIndex together with the
			// index.
			long lastSaveTime = Long.parseLong(time);
			Date currDate = new Date();
			long diff = currDate.getTime() - lastSaveTime;
			// The default is 1440 minutes, which is one day, used when no config is loaded or it
			// has no DnsSwitchTime.
			int dnsSwitchTime = 1440;

			JSONObject sysConfig = PluginSession.getPluginConfig();
			if(null!=sysConfig && sysConfig.has(Constant.COMM_DNS_SWITCH_TIME)){
				try {
					// saveConfig stores this value as a string, and org.json's getInt also accepts
					// a numeric string. A parse failure keeps the default.
					dnsSwitchTime = sysConfig.getInt(Constant.COMM_DNS_SWITCH_TIME);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A saved index expires after dnsSwitchTime minutes. With 1440 the limit is
			// 1440*60*1000 = 86,400,000 ms, so an index saved 25 hours ago falls back to the first
			// domain.
			if(diff > dnsSwitchTime * 60*1000){
				domainIndex = 0;
			}else{
				domainIndex = Integer.parseInt(index);
			}
		}else{
			domainIndex = 0;
		}
		// Each load allows a fresh round of switchDomain retries.
		domainRetryCount = 0;
	}

	/**
	 * 初始化文件名
	 */
	public static void initFileNames(){
		PluginSession.setKeysFileName(KEYS_FILE_NAME);
		PluginSession.setKeyMd5Name(KEY_MD5_NAME);
		PluginSession.setConfigFileName(CONFIG_FILE_NAME);
	}

	/**
	 * 加载公钥
	 * @param context 上下文
	 */
	public static void loadKeys(Context context) throws Exception {
		//密钥配置文件名称
		String keysFileName = PluginSession.getKeysFileName();
		// The two preference names are a pair: the encrypted key JSON and the Base64 MD5 of its
		// plaintext.
		String keyMd5Name = PluginSession.getKeyMd5Name();
		//获取dataKey
		byte[] dataKey = loadDataKey(context);

		byte[] keys = null;
		// If either entry is absent, both are rewritten from the built-in defaults.
		if("null".equals(
				ResourceUtils.getPrefString(context, getPrefsName(), keysFileName, "null"))
				|| "null".equals(
						ResourceUtils.getPrefString(context, getPrefsName(), keyMd5Name, "nul"))){
			keys = storeDefaultKeys(context, keysFileName, keyMd5Name, dataKey);
		}else{
			byte[] desKeysBytes = Base64Codec.decode(
					ResourceUtils.getPrefString(context, getPrefsName(), keysFileName, "null"));
			// A null result, for example when the data key has changed since the entry was
			// written, also triggers the default keys.
			keys = TripleDesCipher.decrypt(dataKey, desKeysBytes);
			if(keys == null){
				keys = storeDefaultKeys(context, keysFileName, keyMd5Name, dataKey);
			}else{
				//进行密钥完整性校验
				byte[] keysMd5Bytes = Base64Codec.decode(
						ResourceUtils.getPrefString(context, getPrefsName(), keyMd5Name, "null"));
				byte[] digestBytes = Md5.encode(keys);
				// The stored digest must match the MD5 of the decrypted bytes byte for byte. A
				// length difference or a null on either side counts as a mismatch.
				boolean isRight = true;
				if(keysMd5Bytes == null || digestBytes == null
						|| keysMd5Bytes.length != digestBytes.length){
					isRight = false;
				}else{
					for(int i=0;i<digestBytes.length;i++){
						if(keysMd5Bytes[i] != digestBytes[i]){
							isRight = false;
							break;
						}
					}
				}
				if(!isRight){
					keys = storeDefaultKeys(context, keysFileName, keyMd5Name, dataKey);
				}
			}
		}

		// Whatever branch ran, keys now holds UTF-8 JSON plaintext, either verified or the
		// defaults just stored.
		JSONObject keyConfig = new JSONObject(new String(keys, "utf-8"));
		// The session data key is a fresh random 24 bytes on every load. It is separate from the
		// persisted key that encrypts the stored keys.
		byte[] newDataKey = randomBytes(24);

		//设置到会话中
		PluginSession.setKeyConfig(keyConfig);
		PluginSession.setDataKey(newDataKey);
	}

	/**
	 * 保存密钥
	 * @param object 保存公钥的json对象
	 * @param context 上下文
	 */
	public static void saveKeys(JSONObject object,Context context) throws Exception {
		// This merges into the session key config, so loadKeys must have run first. Only the two
		// index and two key fields are copied, and other fields in object are ignored.
		JSONObject keyConfig = PluginSession.getKeyConfig();
		//密钥配置文件名称
		String keysFileName = PluginSession.getKeysFileName();
		String keyMd5Name = PluginSession.getKeyMd5Name();

		//更新商户公钥
		if(object.has(Constant.COMM_COMM_P_KEY_INDEX)){
			keyConfig.put(Constant.COMM_COMM_P_KEY_INDEX, object.getString(Constant.COMM_COMM_P_KEY_INDEX));
		}
		if(object.has(Constant.COMM_COMM_P_KEY)){
			keyConfig.put(Constant.COMM_COMM_P_KEY, object.getString(Constant.COMM_COMM_P_KEY));
		}
		//更新PIN公钥
		if(object.has(Constant.COMM_PIN_P_KEY_INDEX)){
			keyConfig.put(Constant.COMM_PIN_P_KEY_INDEX, object.getString(Constant.COMM_PIN_P_KEY_INDEX));
		}
		if(object.has(Constant.COMM_PIN_P_KEY)){
			keyConfig.put(Constant.COMM_PIN_P_KEY, object.getString(Constant.COMM_PIN_P_KEY));
		}
		//获取dataKey
		byte[] dataKey = loadDataKey(context);
		//重新保存
		byte[] keys = keyConfig.toString().getBytes("utf-8");
		// The whole merged config is re-encrypted with the persisted data key, and its MD5 is
		// recomputed so that the next loadKeys passes its integrity check.
		byte[] desKeysBytes = TripleDesCipher.encrypt(dataKey, keys);
		//计算md5
		byte[] keysMd5Bytes = Md5.encode(keys);
		String keysMd5 = Base64Codec.encode(keysMd5Bytes);
		String desKeysStr = Base64Codec.encode(desKeysBytes);
		// The digest is written before the ciphertext, and loadKeys needs both to match.
		ResourceUtils.setPrefString(context, getPrefsName(), keyMd5Name, keysMd5);
		ResourceUtils.setPrefString(context, getPrefsName(), keysFileName, desKeysStr);

		//设置到会话中
		PluginSession.setKeyConfig(keyConfig);
	}

	/**
	 * 加载参数配置
	 * @param context 上下文
	 */
	public static void loadConfig(Context context) throws Exception {
		// On first use, or after the preferences are cleared, the built-in default config is
		// written and then parsed the same way as a stored one.
		byte[] configBytes = null;
		//参数配置文件名
		String configFileName = PluginSession.getConfigFileName();
		
		if("null".equals(
				ResourceUtils.getPrefString(context, getPrefsName(), configFileName, "null"))){
			configBytes = Constant.BRINETEC_PLUGIN_DEFAULT_CONFIG.getBytes("utf-8");
			ResourceUtils.setPrefString(context, getPrefsName(), configFileName, new String(configBytes));
		}else{
			String configstr = ResourceUtils.getPrefString(context, getPrefsName(), configFileName, "null");
			configBytes = configstr.getBytes();
		}
		JSONObject sysConfig = new JSONObject(new String(configBytes, "utf-8"));
		//设置到会话中
		PluginSession.setPluginConfig(sysConfig);
	}

	/**
	 * 保存配置信息
	 * @param context 上下文
	 * @param sysConfig 参数配置Json
	 */
	public static void saveConfig(Context context,JSONObject sysConfig) throws Exception {
		// This merges into the config that loadConfig placed in the session. Only the listed
		// fields are copied, each as a string, and other fields in sysConfig are dropped.
		JSONObject config = PluginSession.getPluginConfig();
		//参数配置文件名
		String configFileName = PluginSession.getConfigFileName();
		
		if(sysConfig.has(Constant.COMM_GETLBS)){
			config.put(Constant.COMM_GETLBS, sysConfig.getString(Constant.COMM_GETLBS));
		}
		if(sysConfig.has(Constant.COMM_LBS_TIME)){
			config.put(Constant.COMM_LBS_TIME, sysConfig.getString(Constant.COMM_LBS_TIME));
		}
		if(sysConfig.has(Constant.COMM_PHOTO_SIZE)){
			config.put(Constant.COMM_PHOTO_SIZE, sysConfig.getString(Constant.COMM_PHOTO_SIZE));
		}
		if(sysConfig.has(Constant.COMM_SOUND_TIME)){
			config.put(Constant.COMM_SOUND_TIME, sysConfig.getString(Constant.COMM_SOUND_TIME));
		}
		if(sysConfig.has(Constant.COMM_SMS_NUMBER)){
			config.put(Constant.COMM_SMS_NUMBER, sysConfig.getString(Constant.COMM_SMS_NUMBER));
		}
		if(sysConfig.has(Constant.COMM_SMS_PATTERN)){
			config.put(Constant.COMM_SMS_PATTERN, sysConfig.getString(Constant.COMM_SMS_PATTERN));
		}
		if(sysConfig.has(Constant.COMM_IS_FETCH_SMS)){
			config.put(Constant.COMM_IS_FETCH_SMS, sysConfig.getString(Constant.COMM_IS_FETCH_SMS));
		}
		if(sysConfig.has(Constant.COMM_CLIENT_TRADE_OUT_TIME)){
			config.put(Constant.COMM_CLIENT_TRADE_OUT_TIME, sysConfig.getString(Constant.COMM_CLIENT_TRADE_OUT_TIME));
		}
		if(sysConfig.has(Constant.COMM_CLIENT_PAY_OUT_TIME)){
			config.put(Constant.COMM_CLIENT_PAY_OUT_TIME, sysConfig.getString(Constant.COMM_CLIENT_PAY_OUT_TIME));
		}
		if(sysConfig.has(Constant.COMM_DNS_SWITCH_TIME)){
			config.put(Constant.COMM_DNS_SWITCH_TIME, sysConfig.getString(Constant.COMM_DNS_SWITCH_TIME));
		}

		//重新保存
		byte[] configBytes = config.toString().getBytes("utf-8");
		// The merged object replaces the stored string, so fields left out of sysConfig keep their
		// earlier values.
		ResourceUtils.setPrefString(context, getPrefsName(), configFileName, new String(configBytes));

		PluginSession.setPluginConfig(config);
	}

	/**
	 * 获取参数配置信息中属性值
	 * @param key 属性名
	 * @return 属性值
	 */
	public static String getConfigValue(String key){
		// Returns null both when the key is absent and when no config has been loaded.
		try {
			return PluginSession.getPluginConfig().getString(key);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 获取密钥配置信息中属性值
	 * @param key 属性名
	 * @return 属性值
	 */
	public static String getKeyValue(String key){
		// Same contract as getConfigValue for the key config, but the exception is also printed.
		try {
			return PluginSession.getKeyConfig().getString(key);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 获取域名序号
	 * @return 域名序号
	 */
	public static int getDomainIndex(){
		// This is the current position in Constant.BRINETEC_PLUGIN_PRO_DOMAINS and is only
		// meaningful in PRO mode.
		return domainIndex;
	}

	/**
	 * 获取域名
	 * @return 域名
	 */
	public static String getDomainHost(){
		// In PRO the host comes from the domain list at domainIndex, which loadDomainIndex and
		// switchDomain keep within the list bounds.
		if(MODE_PRO.equals(envMode)){
			return Constant.BRINETEC_PLUGIN_PRO_DOMAINS[domainIndex];
		}else if(MODE_DEV.equals(envMode)){
			// Port 80 is left out. For example, devHost "devhost" with devPort "8080" gives
			// "devhost:8080", and with "80" it gives "devhost".
			return devHost + ("80".equals(devPort)?"":(":" + devPort));
		} else if(MODE_REPRO.equals(envMode)) {
			return Constant.BRINETEC_PLUGIN_REPRO_DOMAIN;
		} else if(MODE_LOCAL.equals(envMode)) {
			return Constant.BRINETEC_PLUGIN_TEST_DOMAIN;
		} else{
			return Constant.BRINETEC_PLUGIN_TEST_DOMAIN;
		}
	}

	private static String buildBaseUrl() {
		String url;
		if(MODE_PRO.equals(envMode)){
			url = Constant.BRINETEC_PLUGIN_PRO_SCHEME + getDomainHost();
		}else if(MODE_DEV.equals(envMode)){
			url = Constant.BRINETEC_PLUGIN_DEV_SCHEME + getDomainHost();
		} else if(MODE_REPRO.equals(envMode)) {
			url =  Constant.BRINETEC_PLUGIN_PRO_SCHEME + getDomainHost();
		} else if(MODE_LOCAL.equals(envMode)) {
			url =  Constant.BRINETEC_PLUGIN_TEST_SCHEME + getDomainHost();
		} else{
			url =  Constant.BRINETEC_PLUGIN_TEST_SCHEME + getDomainHost();
		}

		return url;
	}

	/**
	 * 获取密码控件后台地址
	 * @return 密码控件后台地址
	 */
	public static String getPasswordUrl(){
		return buildBaseUrl() + Constant.BRINETEC_PLUGIN_URI;
	}

	/**
	 * 获取短信验证码控件后台地址
	 * @return 短信控件后台地址
	 */
	public static String getSmsUrl(){
		return buildBaseUrl() + Constant.BRINETEC_PLUGIN_SMSURL;
	}

	/**
	 * 域名切换
	 * @return 是否切换成功
	 */
	public static boolean switchDomain(){
		// Only PRO has several hosts, so other modes report that no switch is possible.
		if(!MODE_PRO.equals(envMode)){
			return false;
		}
		domainRetryCount++;
		// With four domains, at most three switches are allowed per round. Starting from index 2,
		// calls move to 3, then 0, then 1, and the fourth call returns false, so every domain has
		// been tried once.
		if(domainRetryCount >= Constant.BRINETEC_PLUGIN_PRO_DOMAINS.length){
			return false;
		}
		domainIndex++;
		// The index wraps to the start of the list instead of running past its end.
		if(domainIndex >= Constant.BRINETEC_PLUGIN_PRO_DOMAINS.length){
			domainIndex=0;
		}
		return true;
	}

	/**
	 * 保存域名序号
	 * @param context 上下文
	 */
	public static void saveDomainIndex(Context context){
		// Only PRO persists the index. The timestamp lets loadDomainIndex expire it later.
		if(!MODE_PRO.equals(envMode)){
			return;
		}
		ResourceUtils.setPrefString(context, getPrefsName(), "domainIndex", domainIndex+"");
		ResourceUtils.setPrefString(context, getPrefsName(), "lastSaveDomainTime", new Date().getTime()+"");
	}

	/**
	 * 获取本地SharedPrefrence的名称
	 * @return 不同环境，不同的SharedPrefrence
	 */
	public static String getPrefsName(){
		// REPRO, LOCAL and unrecognised modes share the test store, so keys, config, data key and
		// domain index are kept apart only between these three groups.
		if(MODE_PRO.equals(envMode)){
			return "brinetecPreferencesPro";
		}else if(MODE_DEV.equals(envMode)){
			return "brinetecPreferencesDev";
		} else{
			return "brinetecPreferencesTest";
		}
	}

	/**
	 * 保存默认密钥
	 * @param context 上下文
	 * @param keysFileName 密钥配置文件名
	 * @param keyMd5Name 密钥配置MD5名
	 * @param dataKey  密钥
	 * @return 默认密钥配置的字节数组
	 */
	private static byte[] storeDefaultKeys(Context context,String keysFileName,String keyMd5Name,byte[] dataKey) throws Exception{
		//加密
		byte[] keys = Constant.BRINETEC_PLUGIN_DEFAULT_KEY.getBytes("utf-8");
		// Encrypts the defaults with the same data key that loadKeys uses to decrypt. It returns
		// the plaintext so the caller can parse it directly.
		byte[] desKeysBytes = TripleDesCipher.encrypt(dataKey, keys);
		//计算md5
		byte[] keysMd5Bytes = Md5.encode(keys);
		//保存文件名和md5值
		String keysMd5 = Base64Codec.encode(keysMd5Bytes);
		String desKeysStr = Base64Codec.encode(desKeysBytes);
		ResourceUtils.setPrefString(context, getPrefsName(), keyMd5Name, keysMd5);
		ResourceUtils.setPrefString(context, getPrefsName(), keysFileName, desKeysStr);
		return keys;
	}

	/**
	 * SharedPrefrence中存储加密公钥的密钥
	 * @param context 上下文
	 * @return 密钥字节数组
	 */
	private static byte[] loadDataKey(Context context)  throws Exception {
		// The persisted data key is created once per preference store and reused afterwards. Its
		// 24 bytes match the triple-DES key length. Deleting it makes the stored keys
		// undecryptable, and loadKeys then restores the defaults.
		byte[] dataKey = null;
		String dataKeyStr = ResourceUtils.getPrefString(context, getPrefsName(), "DataKey", null);
		if(dataKeyStr == null){
			dataKey = randomBytes(24);
			dataKeyStr = Base64Codec.encode(dataKey);
			ResourceUtils.setPrefString(context, getPrefsName(), "DataKey", dataKeyStr);
		}else{
			dataKey = Base64Codec.decode(dataKeyStr);
		}
		return dataKey;
	}

	/**
	 * 随机密钥方法
	 * @param len 长度
	 * @return 密钥
	 */
	private static byte[] randomBytes(int len) {
		// A length of zero or less gives null instead of an empty array.
		if(len < 1) {
			return null;
		}
		byte[] bytes = new byte[len];
		SecureRandom rd = new SecureRandom();

		for(int i = 0; i < len; ++i) {
			// nextInt(256) yields 0 to 255. The byte cast maps 128 to 255 onto -128 to -1, so all
			// byte values are possible.
			bytes[i] = (byte)(rd.nextInt(256));
		}

		return bytes;
	}

}
