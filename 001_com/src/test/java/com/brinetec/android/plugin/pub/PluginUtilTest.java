/*
 * Exercises PluginUtil's persisted settings: app config, the key store and production host
 * failover. All of them live in shared preferences and are reread by the init sequence. After each
 * update the test calls init again, so the assertions check what was stored, not what is held in
 * memory.
 */
package com.brinetec.android.plugin.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brinetec.android.plugin.util.ResourceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginUtilTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Runs the full init sequence, so env, paths, config, host index and keys are all reloaded
	 * from preferences.
	 */
	private void init(String env) {
		PluginUtil.initEnv(ctx, env, "127.0.0.1", "8080");
		PluginUtil.initAppPath(ctx);
		PluginUtil.initAppConfig(ctx);
		PluginUtil.initDomainIndex(ctx);
		PluginUtil.initAppKey(ctx);
	}

	private String pref(String key) {
		return ResourceUtils.getPrefString(ctx, PluginUtil.getSharedPreferencesName(), key, null);
	}

	@Test
	public void configAndKeysPersistAndTamperedKeysAreReplaced() throws Exception {
		init("02");
		assertEquals("http://127.0.0.1:8080/ppi/plugin/itf.do", PluginUtil.getCommUrl());
		assertEquals("10", PluginUtil.getConfigValue("SoundTime"));
		assertEquals("1", PluginUtil.getKey("CommPKeyIndex"));
		// The default key index is 1, and the communication DES key is expected to be 24 bytes.
		assertEquals(24, PluginData.getCommDesKey().length);
		String stored = pref("brinetec_plugin_keys.js");
		// The stored key blob must not contain the key name in plain text.
		assertFalse(stored.contains("CommPKey"));

		PluginUtil.updateAppConfig(ctx, new JSONObject("{\"SoundTime\":\"20\",\"Other\":\"x\"}"));
		PluginUtil.updateAppKey(new JSONObject("{\"CommPKeyIndex\":\"7\"}"), ctx);
		init("02");
		assertEquals("20", PluginUtil.getConfigValue("SoundTime"));
		// A config name that is not already known, such as Other, is expected to be dropped.
		assertEquals(null, PluginUtil.getConfigValue("Other"));
		assertEquals("7", PluginUtil.getKey("CommPKeyIndex"));

		// A wrong stored digest makes init discard the saved keys, so the default index 1 returns.
		// A key blob that is not hex has the same effect.
		ResourceUtils.setPrefString(ctx, PluginUtil.getSharedPreferencesName(), "brinetec_plugin_key_md5", "00");
		init("02");
		assertEquals("1", PluginUtil.getKey("CommPKeyIndex"));
		PluginUtil.updateAppKey(new JSONObject("{\"CommPKeyIndex\":\"8\"}"), ctx);
		ResourceUtils.setPrefString(ctx, PluginUtil.getSharedPreferencesName(), "brinetec_plugin_keys.js", "not hex");
		init("02");
		assertEquals("1", PluginUtil.getKey("CommPKeyIndex"));
	}

	@Test
	public void productionFailsOverThroughTheFourHostsAndKeepsTheOneThatWorked() {
		init("01");
		assertEquals("https://" + Constant.BRINETEC_PLUGIN_PRO_DOMAINS[0] + "/ppi/plugin/itf.do", PluginUtil.getCommUrl());
		// Starting at index 0, two switches reach index 2. That index is saved, and one more
		// switch reaches the last of four hosts. A fifth attempt returns false.
		assertTrue(PluginUtil.changeDomain());
		assertTrue(PluginUtil.changeDomain());
		assertEquals(2, PluginUtil.getDomainIndex());
		PluginUtil.saveSussDomain(ctx);
		assertTrue(PluginUtil.changeDomain());
		assertFalse(PluginUtil.changeDomain());

		init("01");
		assertEquals(2, PluginUtil.getDomainIndex());
		// A save time 1441 minutes old, one minute over a day, makes init drop the saved host and
		// start again at index 0.
		ResourceUtils.setPrefString(ctx, PluginUtil.getSharedPreferencesName(), "lastSaveDomainTime",
				String.valueOf(System.currentTimeMillis() - 1441L * 60 * 1000));
		init("01");
		assertEquals(0, PluginUtil.getDomainIndex());

		init("02");
		// Environment 02 has a single host, so failover is refused. With port 80 the port is left
		// out of the URL.
		assertFalse(PluginUtil.changeDomain());
		PluginUtil.initEnv(ctx, "02", "127.0.0.1", "80");
		assertEquals("http://127.0.0.1/ppi/plugin/itf.do", PluginUtil.getCommUrl());
	}
}
