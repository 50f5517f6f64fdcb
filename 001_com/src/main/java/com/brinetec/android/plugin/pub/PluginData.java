/*
 * Keeps session state for the whole process in static fields with no synchronization: the session
 * id, the configuration and key JSON, temporary file paths, the communication DES key and a Base64
 * photo string. Callers set each value through its setter and read it back through the matching
 * getter. destroy resets all of it to null.
 */
package com.brinetec.android.plugin.pub;

import com.brinetec.android.plugin.util.OneTwo;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginData {
	
	/** 会话ID */
	private static String sessionId;
	/** 插件配置 */
	private static JSONObject jsonConfig;
	/** 插件密钥 */
	private static JSONObject jsonKey;

	/** 临时密钥文件路径 */
	private static String appKeyPath;
	/** 临时密钥文件哈希路径 */
	private static String appKeyMd5Path;
	/** 临时配置文件路径 */
	private static String appConfigPath;

	/** 通讯密钥 */
	private static byte[] commDesKey;
	/** 临时存储Base64位照片数据 */
	private static String tmpPhotoB64Str;

	/**
	 * 释放插件加载的本地数据
	 */
	public static void destroy() {
		// Every field goes back to null, so any getter called after this returns null.
		// getTradeOutTime would then throw on its null config.
		sessionId = null;
		jsonConfig = null;
		jsonKey = null;
		appKeyPath = null;
		appKeyMd5Path = null;
		appConfigPath = null;
		commDesKey = null;
		tmpPhotoB64Str = null;
	}

	public static String getSessionId() {
		return sessionId;
	}

	public static void setSessionId(String sessionId) {
		PluginData.sessionId = sessionId;
	}

	public static JSONObject getJsonConfig() {
		return jsonConfig;
	}

	/**
	 * The requests' read timeout in seconds, which Http multiplies by 1000: ClientTradeOutTime, or
	 * 60 when the key is absent, not a number or getString fails.
	 */
	public static int getTradeOutTime() {
		int tradeOutTime = 60;
		// setJsonConfig must have been given a non-null object first, or this line throws
		// NullPointerException. For example, {"ClientTradeOutTime":"45"} gives 45 and "abc" gives
		// 60.
		if (jsonConfig.has("ClientTradeOutTime")) {
			try {
				tradeOutTime = Integer.parseInt(jsonConfig.getString("ClientTradeOutTime"));
			} catch (JSONException | NumberFormatException e) {}
		}
		return tradeOutTime;
	}

	public static void setJsonConfig(JSONObject jsonConfig) {
		PluginData.jsonConfig = jsonConfig;
	}

	public static JSONObject getJsonKey() {
		return jsonKey;
	}

	public static void setJsonKey(JSONObject jsonKey) {
		PluginData.jsonKey = jsonKey;
	}

	public static String getAppKeyPath() {
		return appKeyPath;
	}

	public static void setAppKeyPath(String appKeyPath) {
		PluginData.appKeyPath = appKeyPath;
	}

	public static String getAppConfigPath() {
		return appConfigPath;
	}

	public static void setAppConfigPath(String appConfigPath) {
		PluginData.appConfigPath = appConfigPath;
	}

	public static String getAppKeyMd5Path() {
		return appKeyMd5Path;
	}

	public static void setAppKeyMd5Path(String appKeyMd5Path) {
		PluginData.appKeyMd5Path = appKeyMd5Path;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller alter the stored key.
	 */
	public static byte[] getCommDesKey() {
		return commDesKey;
	}

	public static void setCommDesKey(byte[] commDesKey) {
		PluginData.commDesKey = commDesKey;
	}

	/**
	 * If OneTwo.two2one throws, the trace is printed and the previous key stays in place.
	 */
	public static void setCommDesKey(String commDesKeyStr) {
		try {
			PluginData.commDesKey = OneTwo.two2one(commDesKeyStr);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when OneTwo.one2two throws, for example on a key that was never set.
	 */
	public static String getCommDesKeyString() {
		try {
			return OneTwo.one2two(PluginData.commDesKey);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Holds one photo's Base64 text until it is replaced or destroy clears it.
	 */
	public static String getTmpPhotoB64Str() {
		return tmpPhotoB64Str;
	}

	public static void setTmpPhotoB64Str(String tmpPhotoB64Str) {
		PluginData.tmpPhotoB64Str = tmpPhotoB64Str;
	}

}
