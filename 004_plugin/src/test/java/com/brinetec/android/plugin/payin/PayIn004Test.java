package com.brinetec.android.plugin.payin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 004's jobs from doPay against the stand-in platform, as a merchant app and its user run them. */
@RunWith(RobolectricTestRunner.class)
public class PayIn004Test {
	private final Host004 host = new Host004();

	/** Presses pay and waits for the callback: the platform's answer that the order is paid. */
	private void assertPaid() {
		host.click("brinetec_ckb_payBtn");
		host.waitForCallBack();
		// A paid order has no errCode, and the result is the platform's JSON with Status 00.
		assertNull(host.callBack[1]);
		assertTrue(host.callBack[0], host.callBack[0].contains("\"Status\":\"00\""));
	}

	@Test
	public void debitCardPaysWithPinAndSmsCode() {
		host.open("6222021000000029");
		assertTrue(host.screen(), host.text("brinetec_ckb_bankMsg").contains("尾号0029"));
		host.sms();
		host.pin("123456");
		assertPaid();
	}

	@Test
	public void creditCardPaysWithCvn2AndExpiry() {
		host.open("6225881000000037");
		assertTrue(host.screen(), host.text("brinetec_ckb_bankMsg1").contains("尾号0037"));
		host.click("brinetec_ckb_cvvEdit");
		host.keys("123");
		host.expiry("2030-12");
		// The "2030-12" picked on the wheels shows as month first, then year.
		assertEquals("12月/2030年", host.text("brinetec_ckb_validitTxt"));
		assertPaid();
	}

	@Test
	public void creditCardPaysWithSmsCodeCvn2AndExpiry() {
		host.open("6225881000000086");
		host.sms();
		host.click("brinetec_ckb_cvvEdit");
		host.keys("123");
		host.expiry("2030-12");
		assertPaid();
	}

	@Test
	public void passwordFreePayTakesTheSmsCodeAndResetMovesToThePinPopup() {
		host.open("6222021000000045");
		host.sms();
		assertPaid();

		// A second order on the same card opens password-free again; reset and its confirm switch
		// it to the PIN popup.
		host.open("6222021000000045");
		host.click("brinetec_ckb_resetQuick");
		assertTrue(host.screen(), host.screen().contains("暂停免密支付吗"));
		host.click("brinetec_dia_ok");
		assertTrue(host.screen(), host.text("brinetec_ckb_bankMsg").startsWith("请输入Stand-in Bank储蓄卡（尾号0045）的密码"));
	}

	@Test
	public void retryTipLetsTheUserPayAgain() {
		host.open("6222021000000011");
		host.pin("654321");
		host.click("brinetec_ckb_payBtn");
		// A wrong PIN brings a dialog with the number of tries left; OK returns to the popup for
		// the right PIN.
		host.waitUntil(() -> host.screen().contains("还可以输入2次"));
		host.click("brinetec_dia_ok");
		host.pin("123456");
		assertPaid();
	}

	@Test
	public void pendingOrderIsPolledUntilPaid() {
		host.open("6222021000000052");
		host.pin("123456");
		assertPaid();
	}

	@Test
	public void orderQueryDialogCountsDownThenQueriesAgain() {
		host.open("6222021000000060");
		host.pin("123456");
		host.click("brinetec_ckb_payBtn");
		host.waitUntil(() -> host.screen().contains("请等待9秒"));
		// OK stays disabled while the countdown runs.
		assertFalse(host.view("brinetec_dia_ok").isEnabled());
		host.waitUntil(() -> host.screen().contains("是否继续查询"));
		host.click("brinetec_dia_ok");
		host.waitForCallBack();
		assertTrue(host.callBack[0], host.callBack[0].contains("\"Status\":\"00\""));
	}
}
