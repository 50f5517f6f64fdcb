/*
 * Checks the errCode and message that each failing doPay path hands the callback. The paths
 * covered are the user closing the popup, missing or wrong params, an unknown card and an
 * unreachable platform. Also covered are a failed SMS request, a cancelled order query, a PIN key
 * that can't encrypt and stored keys whose check fails. Most codes are read with no wait, right
 * after the call or click, since Host004.pay clears the callback first.
 */
package com.brinetec.android.plugin.payin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.brinetec.android.plugin.AppContext;
import com.brinetec.android.plugin.pub.PluginConfig;
import com.brinetec.android.plugin.pub.PluginSession;
import com.brinetec.android.plugin.util.ResourceUtils;
import com.brinetec.stubs.PlatformServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** How 004's payments end when the user leaves, the params are bad, the platform refuses or the network fails. */
@RunWith(RobolectricTestRunner.class)
public class PayIn004ErrorTest {
	private final Host004 host = new Host004();

	@Test
	public void closingThePopupEndsWithW101() {
		host.open("6222021000000011");
		host.click("brinetec_ckb_closeBtn");
		// Read right after the click with no wait, so closing calls back at once.
		assertArrayEquals(new String[] {null, "W101", "用户主动退出插件！"}, host.callBack);
	}

	@Test
	public void badParamsReachTheCallbackWithTheirCodes() {
		Map<String, Object> params = host.params("6222021000000011", Host004.server.port());
		// dev_port stays removed for every later call, so each later code shows that its check
		// runs before the dev_port one.
		params.remove("dev_port");
		host.pay(params);
		assertArrayEquals(new String[] {null, "PEK0026", "未提交支付参数dev_port！"}, host.callBack);
		params.put("Environment", "09");
		host.pay(params);
		assertEquals("PEK0024", host.callBack[1]);
		// A request with no MerchOrderId or CardNo, under a valid Environment.
		params.put("upPay.Req", "{\"Amount\":\"1.00\"}");
		params.put("Environment", "01");
		host.pay(params);
		assertEquals("PEK0028", host.callBack[1]);
		params.remove("upPay.Req");
		host.pay(params);
		assertArrayEquals(new String[] {null, "PEK0022", "未提交支付参数upPay.Req！"}, host.callBack);
	}

	@Test
	public void initErrCodeAndNetworkErrorReachTheCallback() {
		host.open("6222000000000000");
		assertArrayEquals(new String[] {null, "PI02", "卡号不存在：6222000000000000"}, host.callBack);

		// Started and stopped at once, so nothing listens on its port and the request fails on the
		// network.
		PlatformServer gone = PlatformServer.start(0);
		gone.stop();
		host.open(host.params("6222021000000011", gone.port()));
		assertArrayEquals(new String[] {null, "PEK0007", "网络有误，请检查网络后重试！"}, host.callBack);
	}

	@Test
	public void failedSmsRequestShowsItsTipAndTheButtonComesBack() {
		// A server of its own, so stopping it leaves Host004.server running for the other tests.
		PlatformServer server = PlatformServer.start(0);
		host.open(host.params("6222021000000029", server.port()));
		host.waitUntil(() -> host.text("brinetec_ckn_getCapt").startsWith("("));
		server.stop();
		// The button comes back once the resend countdown ends; the click then meets the stopped
		// server.
		host.waitUntil(() -> host.view("brinetec_ckn_getCapt").isEnabled());
		host.click("brinetec_ckn_getCapt");
		host.waitUntil(() -> host.screen().contains("获取验证码通讯异常！"));
		host.click("brinetec_dia_ok");
		assertTrue(host.view("brinetec_ckn_getCapt").isEnabled());
	}

	@Test
	public void cancellingTheOrderQueryDialogDuringItsCountdownEndsWithTheNotifyString() {
		host.open("6222021000000060");
		host.pin("123456");
		host.click("brinetec_ckb_payBtn");
		host.waitUntil(() -> host.screen().contains("请等待8秒"));
		assertTrue(host.view("brinetec_dia_cancel").isShown());
		host.click("brinetec_dia_cancel");
		host.waitUntil(() -> host.callBack != null);
		assertTrue(host.callBack[0], host.callBack[0].contains("\"Status\":\"06\""));
		// Keeps the UI clock running for about 1.5 s of wall time after the callback, so whatever
		// the countdown still had scheduled runs inside this test.
		long until = System.currentTimeMillis() + 1500;
		host.waitUntil(() -> System.currentTimeMillis() > until);
	}

	@Test
	public void pinThatCannotBeEncryptedEndsWithPek0029() throws Exception {
		host.open("6222021000000011");
		// Replaced after the popup has opened, so only the PIN step meets the bad key.
		PluginSession.getKeyConfig().put("PinPKey", "not a key");
		host.pin("123456");
		host.click("brinetec_ckb_payBtn");
		assertArrayEquals(new String[] {null, "PEK0029", "密码加密失败！"}, host.callBack);
	}

	@Test
	public void tamperedStoredKeysFallBackToTheBuiltInOnes() throws Exception {
		host.open("6222021000000011");
		assertTrue(!"1".equals(PluginConfig.getKeyValue("CommPKeyIndex")));
		// A wrong stored check value makes loadKeys give up the stored keys for the built-in ones,
		// whose CommPKeyIndex is "1".
		ResourceUtils.setPrefString(AppContext.getContext(), PluginConfig.getPrefsName(), "brinetec_plugin_key_md5", "AAAA");
		PluginConfig.loadKeys(AppContext.getContext());
		assertEquals("1", PluginConfig.getKeyValue("CommPKeyIndex"));
	}

	@Test
	public void quickPayPopupWithoutSmsNeedsNoMobile() {
		host.open("6222021000000078");
		// Pay is enabled at once and no masked mobile number ("****") shows, since this card needs
		// no SMS code.
		assertTrue(host.screen(), host.view("brinetec_ckb_payBtn").isEnabled() && !host.screen().contains("****"));
		host.click("brinetec_ckb_payBtn");
		host.waitForCallBack();
		assertTrue(host.callBack[0], host.callBack[0].contains("\"Status\":\"00\""));
	}

	@Test
	public void openSdkLogTurnsTheLogOnAndOff() {
		BrinetecPluginPayIn.openSdkLog(true);
		host.pay(null);
		// pay(null) logs PEK0021 under the tag while the log is on; only the first entry is
		// checked.
		assertEquals("PEK0021 未提交支付参数！", ShadowLog.getLogsForTag("brinetec").get(0).msg);
		ShadowLog.clear();
		BrinetecPluginPayIn.openSdkLog(false);
		host.pay(null);
		assertTrue(ShadowLog.getLogsForTag("brinetec").isEmpty());
	}
}
