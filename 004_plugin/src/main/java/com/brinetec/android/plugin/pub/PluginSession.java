/*
 * Holds plugin-wide state in static fields shared across the process, with no locking.
 * PluginConfig fills it: it sets the three storage names, stores the parsed key and parameter
 * configs, and sets the per-session data key. Other code reads these values back through the
 * getters. After clear, the storage names are null again, so initFileNames and the load methods
 * must run before PluginConfig's load or save methods are used.
 */
package com.brinetec.android.plugin.pub;

import org.json.JSONObject;

/**
 * Session会话层，保存会话数据
 */
public class PluginSession {
	
	//SessionID
	private static String sessionId;

	//插件系统参数配置
	private static JSONObject pluginConfig;

	//后台公钥配置
	private static JSONObject keyConfig;

	//密钥配置文件名
	private static String keysFileName;

	//密钥md5名
	private static String keyMd5Name;

	//插件系统参数配置文件名
	private static String configFileName;
	
	//会话数据密钥
	private static byte[] dataKey;
	
	//插件密钥
	private static String pluginSecret;
	
	/**
	 * 清空Session信息
	 */
	public static void clear() {
		// Every field returns to null, including the configs, so getConfigValue and getKeyValue
		// return null until the next load.
		sessionId = null;
		pluginConfig = null;
		keyConfig = null;
		keysFileName = null;
		keyMd5Name = null;
		configFileName = null;
		dataKey = null;
		pluginSecret =null;
	}

	public static String getSessionId() {
		return sessionId;
	}

	public static void setSessionId(String sessionId) {
		PluginSession.sessionId = sessionId;
	}

	public static JSONObject getPluginConfig() {
		return pluginConfig;
	}

	public static void setPluginConfig(JSONObject pluginConfig) {
		PluginSession.pluginConfig = pluginConfig;
	}

	public static JSONObject getKeyConfig() {
		return keyConfig;
	}

	public static void setKeyConfig(JSONObject keyConfig) {
		PluginSession.keyConfig = keyConfig;
	}

	public static String getKeysFileName() {
		return keysFileName;
	}

	public static void setKeysFileName(String keysFileName) {
		PluginSession.keysFileName = keysFileName;
	}

	public static String getConfigFileName() {
		return configFileName;
	}

	public static void setConfigFileName(String configFileName) {
		PluginSession.configFileName = configFileName;
	}

	public static String getKeyMd5Name() {
		return keyMd5Name;
	}

	public static void setKeyMd5Name(String keyMd5Name) {
		PluginSession.keyMd5Name = keyMd5Name;
	}

	/**
	 * Returns the stored array itself, not a copy. This is the random key loadKeys creates for
	 * each session.
	 */
	public static byte[] getDataKey() {
		return dataKey;
	}

	/**
	 * loadKeys replaces this on every call, so any value set earlier is lost on reload.
	 */
	public static void setDataKey(byte[] dataKey) {
		PluginSession.dataKey = dataKey;
	}

	public static String getPluginSecret() {
		return pluginSecret;
	}

	/**
	 * Nothing else in PluginConfig sets this value. Only clear resets it.
	 */
	public static void setPluginSecret(String pluginSecret) {
		PluginSession.pluginSecret = pluginSecret;
	}

}
