/*
 * Handles the platform's answer to the init request and moves the payment on to its next step.
 * fail() switches domain and re-sends when no HTTP status came back. success() checks the reply in
 * a fixed order (parse, errCode, package, config, keys, ReSend, retCode), and each failure ends
 * the payment through abortPayment with its own code. It then stores the SMS flag, mobile and
 * timestamp on the shared payIn, starts a location request if both permissions are held, and shows
 * either the password-free popup or the card input, whose listeners encrypt the input in
 * submitBlock and call submitPayment.
 */
package com.brinetec.android.plugin;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.brinetec.android.plugin.crypto.RSA;
import com.brinetec.android.plugin.device.DeviceInfo;
import com.brinetec.android.plugin.device.LocationFetcher;
import com.brinetec.android.plugin.http.itf.IHttpCallBack;
import com.brinetec.android.plugin.pub.PluginData;
import com.brinetec.android.plugin.pub.PluginUtil;
import com.brinetec.android.plugin.util.CacheFile;
import com.brinetec.android.plugin.util.StringUtils;
import com.brinetec.android.plugin.view.CaptchaKeyboardPopup;
import com.brinetec.android.plugin.view.CardKeyboard;
import com.brinetec.android.plugin.view.ProgressDialog;
import com.brinetec.android.plugin.view.QuickPayPopup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插件初始化回调: updates config and keys, inits again on ReSend, keeps the SMS flag and mobile
 * for the pay request, starts the location fix and shows the input for the card.
 */
final class InitCallback implements IHttpCallBack {

	/**
	 * The payment whose fields this callback reads and writes; the card screens' listeners use it
	 * after success() has returned.
	 */
	final BrinetecPluginPayIn payIn;

	InitCallback(BrinetecPluginPayIn in) {

		this.payIn=in;

	}

	/**
	 * A status code of 0 together with an exception means no HTTP reply came back, and
	 * changeDomain() either gives another domain to re-send the init to or none, which ends with
	 * 2011. Any other case, such as a null exception or an error status, ends with 2012 and the
	 * status in the message.
	 */
	@Override
	public final void fail(Exception ex) {
		if (ex != null) {
			Log.e("brinetec", "插件初始化通讯异常！", ex);
		} else {
			Log.e("brinetec", "插件初始化通讯异常！");
		}
		// No HTTP response at all: try the next domain, if the environment has one.
		if (ex != null && this.payIn.initSession.getStatusCode() == 0) {
			if (!PluginUtil.changeDomain()) {
				this.payIn.reportError("2011", "网络有误，请检查后重试！");
			} else {
				this.payIn.sendUpPay();
			}
			return;
		}
		this.payIn.reportError("2012", "网络有误，请求失败，网络状态[" + this.payIn.initSession.getStatusCode() + "]！");
	}

	@Override
	public final void success(String response) {
		try {
			// Runs before the reply is parsed, so any answer, even one rejected below, records the
			// domain that gave it.
			PluginUtil.saveSussDomain(this.payIn.activity);
			Log.d("brinetec", "插件初始化响应：" + response);
			JSONObject responseObj;
			try {
				responseObj = new JSONObject(response);
			} catch (JSONException ex) {
				this.payIn.abortPayment("2002", "插件初始化通讯响应解析异常", ex);
				return;
			}
			// errCode alone marks a failure, whatever its value.
			if (responseObj.has("errCode")) {
				this.payIn.abortPayment("2003", responseObj.has("info") ? responseObj.getString("info") : "插件初始化通讯错误！", null);
				return;
			}
			JSONObject pkg;
			try {
				pkg = responseObj.getJSONObject("package");
			} catch (JSONException ex) {
				this.payIn.abortPayment("2004", "插件初始化响应解析package异常！", ex);
				return;
			}
			// 更新插件配置信息: in memory, and in the plug-in's config file
			try {
				PluginUtil.updateAppConfig(this.payIn.activity, pkg);
				// Written after updateAppConfig, so the file holds the updated in-memory config; a
				// failure of either step ends with 2005.
				CacheFile.write(PluginData.getAppConfigPath(), PluginData.getJsonConfig().toString().getBytes("utf-8"));
			} catch (Exception ex) {
				this.payIn.abortPayment("2005", "更新配置出错！", ex);
				return;
			}
			// 更新密钥文件
			try {
				// The keys must be stored here before any card input is shown, because submitBlock
				// reads PinPKey from them.
				PluginUtil.updateAppKey(pkg, this.payIn.activity);
			} catch (Exception ex) {
				this.payIn.abortPayment("2006", "更新密钥文件出错！", ex);
				return;
			}
			// 判断重发: four ReSend replies each init again, the fifth ends with 2007.
			if (pkg.has("ReSend") && "1".equals(pkg.getString("ReSend"))) {
				if (this.payIn.retryCount++ > 3) {
					this.payIn.abortPayment("2007", "连续初始化次数过多，服务器存在问题，请检查！", null);
					return;
				}
				this.payIn.sendUpPay();
				return;
			}
			// A retCode other than "0000" is passed on unchanged, with the server's retMsg.
			if (pkg.has("retCode") && !"0000".equals(pkg.getString("retCode"))) {
				this.payIn.abortPayment(pkg.getString("retCode"), pkg.getString("retMsg"), null);
				return;
			}
			// SMSFlag "1": the pay request carries the mobile and the SMS code.
			this.payIn.smsFlag = opt(pkg, "SMSFlag", "");
			this.payIn.mobile = opt(pkg, "Mobile", "");
			this.payIn.systemTimeStamp = opt(pkg, "SystemTimeStamp", "null");
			String clientVersion = opt(pkg, "ClientVersion", "2.0.0");
			// OrderId and AccType are required: getString throws when either is missing, and the
			// outer catch ends the payment with 2010.
			final String orderId = pkg.getString("OrderId");
			final String accType = pkg.getString("AccType");

			if (DeviceInfo.hasPermission(this.payIn.activity, "android.permission.ACCESS_COARSE_LOCATION")
					&& DeviceInfo.hasPermission(this.payIn.activity, "android.permission.ACCESS_FINE_LOCATION")) {
				new LocationFetcher(this.payIn.activity, new LocationHandler(this.payIn)).start();
			} else {
				Log.d("brinetec", "No Permission Location");
			}

			// Closed before either branch, so no progress dialog stays over the pay screens or
			// during the 2.0.1 direct pay.
			ProgressDialog.closeDialog();
			// "2.0.1": pay at once, with no input screen.
			if ("2.0.1".equals(clientVersion)) {
				this.payIn.submitPayment(orderId, null, "");
				return;
			}
			// Twelve "|"-separated fields, read by position by the input screens.
			final String orderInfo = opt(pkg, "Amount", " ") + "|" + opt(pkg, "BankName", " ") + "|" + opt(pkg, "BankAcc4", " ")
					+ "|" + accType + "|" + this.payIn.smsFlag + "|" + opt(pkg, "MobileNo4", " ") + "|" + opt(pkg, "SMSSendFlag", " ")
					+ "|" + opt(pkg, "CountDownTime", " ") + "|" + this.payIn.mobile + "|" + opt(pkg, "OrderType", "0")
					+ "|" + opt(pkg, "TipMessage", " ") + "|" + opt(pkg, "BtnTitle", " 支 付");
			// The first child of the activity's content view anchors the popups, so the activity
			// must have set a content view before the reply arrives.
			final View decorView = ((ViewGroup) this.payIn.activity.findViewById(android.R.id.content)).getChildAt(0);
			// KeyPayFlag "2": password-free pay first; its "cancel password-free" goes on to the card input.
			if ("2".equals(opt(pkg, "KeyPayFlag", "1"))) {
				// Kept on payIn so that the listener below can close it when it switches to the
				// card input.
				this.payIn.quickPayPopup = QuickPayPopup.show(this.payIn.activity, decorView, this.payIn.initSession.getCookieStore(), orderInfo,
						new QuickPayPopup.PayResultListener() {
							@Override
							public void onResult(String result, String capathCheck, String payValue) {
								// A result other than "success" is the user leaving. capathCheck
								// "false" pays with payValue as the captcha argument and no
								// encrypted block. Any other capathCheck closes this popup and
								// shows the card input instead.
								if (!"success".equals(result)) {
									payIn.abortPayment("2013", "用户主动退出插件！", null);
								} else if ("false".equals(capathCheck)) {
									payIn.submitPayment(orderId, null, payValue);
								} else {
									QuickPayPopup.notifyOnDismiss = false;
									if (payIn.quickPayPopup.isShowing()) {
										payIn.quickPayPopup.dismiss();
									}
									showCardInput(decorView, orderInfo, orderId, accType);
								}
							}
						});
				return;
			}
			this.showCardInput(decorView, orderInfo, orderId, accType);
		} catch (SecurityException se) {
			this.payIn.abortPayment("2020", "权限未开启！" + se.getMessage(), se);
		} catch (Exception ex) {
			this.payIn.abortPayment("2010", "插件初始化通讯响应处理异常！", ex);
		}
	}

	/**
	 * AccType "01": the debit card's PIN; "02": the credit card's expiry and CVN2. The block sent
	 * is LL + data + OrderId (LL its 2-digit length), RSA-encrypted with PinPKey.
	 */
	private void showCardInput(View decorView, String orderInfo, final String orderId, String accType) {
		// Only "01" and "02" show a screen, and each listener treats any result other than
		// "success" as the user leaving (2013).
		if ("01".equals(accType)) {
			this.payIn.debitCardDialog = CaptchaKeyboardPopup.show(this.payIn.activity, decorView, orderInfo, 6, 6, this.payIn.initSession.getCookieStore(),
					new CaptchaKeyboardPopup.PasswordResultListener() {
						@Override
						public void onResult(String result, String password, String captcha) {
							if (!"success".equals(result)) {
								payIn.abortPayment("2013", "用户主动退出插件！", null);
								return;
							}
							submitBlock(password, orderId, captcha, "2008", "借记卡密码加密失败！");
						}
					});
		} else if ("02".equals(accType)) {
			this.payIn.creditCardDialog = CardKeyboard.create(this.payIn.activity, decorView, orderInfo, 3, 3, this.payIn.systemTimeStamp, this.payIn.initSession.getCookieStore(),
					new CardKeyboard.PaymentListener() {
						@Override
						public void onResult(String result, String validDate, String paycode, String cvv2, String captcha) {
							if (!"success".equals(result)) {
								payIn.abortPayment("2013", "用户主动退出插件！", null);
								return;
							}
							// MMYY + CVN2: month padded to two digits, the year's last two.
							if (Integer.valueOf(paycode) < 10) {
								paycode = "0" + paycode;
							}
							submitBlock(paycode + validDate.substring(2) + cvv2, orderId, captcha, "2009", "信用卡CVN2加密失败！");
						}
					});
		}
	}

	private void submitBlock(String data, String orderId, String captcha, String errCode, String errMsg) {
		// Two-digit length prefix: a 6-digit PIN gives "06" and a 7-character expiry block gives
		// "07"; data of 100 or more characters would give three digits.
		String len = data.length() < 10 ? "0" + data.length() : "" + data.length();
		// PinPKey is the key that updateAppKey stored during success(), which always runs before
		// these screens exist.
		String block = RSA.encryptForPin(PluginUtil.getKey("PinPKey"), len + data + orderId);
		// An empty result means the encryption produced nothing, and the payment ends with the
		// code the caller passed: 2008 for debit or 2009 for credit.
		if (StringUtils.isEmpty(block)) {
			this.payIn.abortPayment(errCode, errMsg, null);
			return;
		}
		this.payIn.submitPayment(orderId, block, captcha);
	}

	/**
	 * Returns def only when name is absent; a present value is returned as the reply has it, even
	 * when it is empty.
	 */
	private static String opt(JSONObject pkg, String name, String def) throws JSONException {
		return pkg.has(name) ? pkg.getString(name) : def;
	}
}
