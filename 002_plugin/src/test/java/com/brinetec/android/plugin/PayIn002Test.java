/*
 * Runs whole payments through doPay against the in-process server and checks the callback's
 * result, errCode and errMsg. Each card number selects one server scenario. Each test opens the
 * pay popup with Host002, enters input the way a user would, and waits for either the callback or
 * a dialog. The cases cover a debit PIN with SMS code, credit expiry and CVN, password-free pay,
 * wrong PINs, polled and lost replies, closing, and errors in params or init. Init errors must
 * also reach the ErrorInfo preference.
 */
package com.brinetec.android.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.View;

import com.brinetec.android.plugin.pub.PluginUtil;
import com.brinetec.android.plugin.util.ResourceUtils;
import com.brinetec.android.plugin.view.CaptchaKeyboardPopup;
import com.brinetec.android.plugin.view.ProgressDialog;
import com.brinetec.stubs.PlatformServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 002's jobs from doPay against the stand-in platform, as a merchant app and its user meet them. */
@RunWith(RobolectricTestRunner.class)
public class PayIn002Test {
	/**
	 * The result JSON expected when the user quits; it comes with a null errCode.
	 */
	private static final String W101 = "{\"respDesc\":\"用户主动退出插件\",\"respCode\":\"W101\"}";
	private final Host002 host = new Host002();

	private void assertPaid() {
		// Success means a result containing Status 00, with both errCode and errMsg null.
		host.waitUntil(() -> host.callBack != null);
		assertTrue(host.callBack[0], host.callBack[0].contains("\"Status\":\"00\""));
		assertNull(host.callBack[1]);
		assertNull(host.callBack[2]);
	}

	private void payWithPin(String pin) {
		host.click("brinetec_pwkeyboard_passwordview");
		host.keys(pin);
		host.click("brinetec_ckb_payBtn");
	}

	private void waitForDialog(String text) {
		// Matched by prefix, so a longer dialog text still matches the start given.
		host.waitUntil(() -> host.dialog() != null && host.dialog().isShowing() && host.view("brinetec_dia_text") != null
				&& host.text("brinetec_dia_text").startsWith(text));
	}

	@Test
	public void debitCardPaysWithPinAndSmsCode() {
		host.open("6222021000000029");
		assertEquals("请输入Stand-in Bank储蓄卡(0029)取款密码", host.text("brinetec_ckb_bankMsg"));
		// The server's last code is noted before the button press, so the wait below ends only
		// when a new code has been sent.
		host.waitUntil(() -> host.view("brinetec_ckn_getCapt").isEnabled());
		String sent = Host002.server.lastSmsCode();
		host.click("brinetec_ckn_getCapt");
		host.waitUntil(() -> !Host002.server.lastSmsCode().equals(sent));
		host.click("brinetec_ckb_captchas");
		host.keys(Host002.server.lastSmsCode());
		payWithPin("123456");
		assertPaid();
	}

	@Test
	public void creditCardPaysWithExpiryAndCvn2() {
		host.open("6225881000000037");
		assertEquals("请输入Stand-in Credit信用卡(0037)信息", host.text("brinetec_ckb_bankMsg1"));
		host.click("brinetec_ckb_secLine");
		DatePickerDialog picker = (DatePickerDialog) host.dialog();
		picker.updateDate(2020, 0, 1);
		host.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("信用卡有效期过期，请重新选择", ShadowToast.getTextOfLatestToast());
		assertEquals("", host.text("brinetec_ckb_validitTxt"));
		host.click("brinetec_ckb_secLine");
		// Month index 11 is December, shown as 12月 / 2030年. The earlier 2020 date was refused with
		// the expired toast and left the field empty.
		picker.updateDate(2030, 11, 1);
		host.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("12月 / 2030年", host.text("brinetec_ckb_validitTxt"));
		host.click("brinetec_ckb_cvvEdit");
		host.keys("123");
		host.click("brinetec_ckb_payBtn");
		assertPaid();
	}

	@Test
	public void passwordFreePayTakesTheSmsCodeAloneAndOnlyOnce() {
		// The same params, and so the same order id, are reused for the second open. That open
		// ends at once with 0002 instead of showing a popup.
		Map<String, Object> params = host.params("6222021000000045");
		host.open(params);
		// The test never presses the code button, so it waits until the server has recorded a code
		// and the popup is ready.
		host.waitUntil(() -> Host002.server.lastSmsCode() != null && host.view("brinetec_ckn_getCapt").isEnabled());
		host.click("brinetec_ckb_captchas");
		host.keys(Host002.server.lastSmsCode());
		host.click("brinetec_ckb_payBtn");
		assertPaid();
		host.open(params);
		assertArrayEquals(new String[] {null, "0002", "订单已处理，请勿重复支付！"}, host.callBack);
	}

	@Test
	public void resettingPasswordFreePayMovesToTheCardsPopup() {
		host.open("6222021000000045");
		// Confirming the reset swaps in CaptchaKeyboardPopup without ending the payment, so no
		// callback is made.
		host.click("brinetec_ckb_resetQuick");
		assertEquals("取消免密支付后 ,所有交易均需输入密码验证,确定暂停使用免密支付功能?", host.text("brinetec_dia_text"));
		host.click("brinetec_dia_ok");
		assertTrue(host.popup() instanceof CaptchaKeyboardPopup);
		assertTrue(host.popup().isShowing());
		assertNull(host.callBack);
	}

	@Test
	public void wrongPinOffersRetryAndCancelEndsWithW101() {
		host.open("6222021000000011");
		payWithPin("654321");
		// Each wrong PIN shows a retry dialog with the tries left, first 2 and then 1. OK hides
		// the dialog and shows the input message again; cancel ends with W101 and a null errCode.
		waitForDialog("密码错误，还可以输入2次！");
		assertEquals(View.GONE, host.view("brinetec_inputMsg").getVisibility());
		host.click("brinetec_dia_ok");
		assertEquals(View.VISIBLE, host.view("brinetec_inputMsg").getVisibility());
		payWithPin("654320");
		waitForDialog("密码错误，还可以输入1次！");
		host.click("brinetec_dia_cancel");
		assertEquals(W101, host.callBack[0]);
		assertNull(host.callBack[1]);
		assertEquals("用户主动退出插件！", host.callBack[2]);
	}

	@Test
	public void orderThatSettlesLaterIsPolledToItsEnd() {
		host.open("6222021000000052");
		payWithPin("123456");
		// This order is not final at once: a countdown appears while the plug-in polls, and the
		// final result carries QueryEndFlag 1.
		host.waitUntil(() -> host.callBack != null || host.screen().contains("倒计时"));
		assertPaid();
		assertTrue(host.callBack[0].contains("\"QueryEndFlag\":\"1\""));
	}

	@Test
	public void pollQueryThatFailsEndsThePollingWith4004Once() {
		// A second server is stopped in the middle of polling, so the poll queries fail. The
		// callback must come once with 4004. After it is cleared, a further 6 s of UI time must
		// bring no second call.
		PlatformServer lost = PlatformServer.start(0);
		Map<String, Object> params = host.params("6222021000000052");
		params.put("dev_port", String.valueOf(lost.port()));
		host.open(params);
		payWithPin("123456");
		host.waitUntil(() -> host.screen().contains("倒计时"));
		lost.stop();
		host.waitUntil(() -> host.callBack != null);
		assertArrayEquals(new String[] {null, "4004", "订单查询通讯异常！"}, host.callBack);
		host.callBack = null;
		long end = SystemClock.uptimeMillis() + 6000;
		host.waitUntil(() -> host.callBack != null || SystemClock.uptimeMillis() > end);
		assertNull(host.callBack);
	}

	@Test
	public void lostPayReplyIsQueriedAndTheUserWaitsForTheBank() {
		host.open("6222021000000060");
		payWithPin("123456");
		waitForDialog("查询中.");
		// OK is disabled while querying. The dialog then asks whether to keep querying, and OK
		// leads to a success result with the progress dialog closed.
		assertTrue(!host.view("brinetec_dia_ok").isEnabled());
		waitForDialog("是否继续查询");
		host.click("brinetec_dia_ok");
		host.waitUntil(() -> host.callBack != null);
		assertTrue(host.callBack[0], host.callBack[0].startsWith("{\"Status\":\"00\""));
		assertTrue(!ProgressDialog.isProgressShowing());
	}

	@Test
	public void lostRepliesOfWrongPinsOfferRetryThenEndWith4006() {
		host.open("6222021000000060");
		// For this card, replies to wrong PINs are lost. The first two lead to an unpaid dialog
		// whose OK returns to PIN input; the third ends with 4006.
		for (String pin : new String[] {"654321", "654320"}) {
			payWithPin(pin);
			waitForDialog("订单尚未支付，是否重新支付？");
			host.click("brinetec_dia_ok");
			assertEquals(View.VISIBLE, host.view("brinetec_inputMsg").getVisibility());
		}
		payWithPin("654322");
		host.waitUntil(() -> host.callBack != null);
		assertArrayEquals(new String[] {null, "4006", "支付异常"}, host.callBack);
	}

	@Test
	public void lostReplyOfAWrongPinOffersRetryAndCancelEndsWithW101() {
		host.open("6222021000000060");
		payWithPin("654321");
		waitForDialog("订单尚未支付，是否重新支付？");
		host.click("brinetec_dia_cancel");
		assertArrayEquals(new String[] {W101, null, "用户主动退出插件！"}, host.callBack);
	}

	@Test
	public void closingThePopupEndsWithW101() {
		host.open("6222021000000011");
		host.click("brinetec_ckb_closeBtn");
		host.waitUntil(() -> host.callBack != null);
		assertEquals(W101, host.callBack[0]);
	}

	/**
	 * Reads the recorded init errors from preferences; the default is an empty string when none
	 * are stored.
	 */
	private String errorInfo() {
		return ResourceUtils.getPrefString(host.activity, PluginUtil.getSharedPreferencesName(), "ErrorInfo", "");
	}

	@Test
	public void badParamsAndInitErrorsReachTheCallbackAndTheNextInit() {
		// Each bad input gets its callback before pay returns, with no popup: a missing upPay.Req
		// gives 1001, a null dev_port gives 1002, and non-JSON upPay.Req gives 1004. The 1004 is
		// also written to ErrorInfo.
		Map<String, Object> params = host.params("6222021000000011");
		params.remove("upPay.Req");
		host.pay(params);
		assertEquals("1001", host.callBack[1]);
		params = host.params("6222021000000011");
		params.put("dev_port", null);
		host.pay(params);
		assertEquals("1002", host.callBack[1]);
		params = host.params("6222021000000011");
		params.put("upPay.Req", "no json");
		host.pay(params);
		assertEquals("1004", host.callBack[1]);
		assertTrue(errorInfo(), errorInfo().contains("\"errCode\":\"1004\""));
		// An unknown card gives 2003, which heads the ErrorInfo list. The next successful open
		// clears that list to empty.
		host.open("6200000000000000");
		assertEquals("2003", host.callBack[1]);
		assertEquals("卡号不存在：6200000000000000", host.callBack[2]);
		assertTrue(errorInfo(), errorInfo().startsWith("[{\"errCode\":\"2003\""));
		host.open("6222021000000011");
		assertEquals("", errorInfo());
		params = host.params("6222021000000011");
		// Port 1 reaches no server, which is reported as 2011.
		params.put("dev_port", "1");
		host.open(params);
		assertArrayEquals(new String[] {null, "2011", "网络有误，请检查后重试！"}, host.callBack);
	}

	@Test
	public void missingCallbackIsRecordedNotThrown() {
		// With no callback to receive the error, 1006 is written to ErrorInfo and nothing is
		// thrown.
		BrinetecPluginPayIn.doPay(host.activity, host.params("6222021000000011"), null);
		assertTrue(errorInfo(), errorInfo().contains("\"errCode\":\"1006\""));
	}
}
