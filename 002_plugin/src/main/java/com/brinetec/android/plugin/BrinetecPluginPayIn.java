/*
 * Runs one payment session on a host Android activity, from parameter checks through to a single
 * result handed to the caller's callback. doPay validates the parameter map, shows a progress
 * dialog and sends an init request. InitListener reads the returned package, updates config and
 * keys, and opens a quick-pay, debit PIN or credit-card popup. The popup's input is
 * length-prefixed, joined with the order id, RSA-encrypted and submitted, and PayListener then
 * ends the session, offers a retry, or starts a countdown that polls order queries handled by
 * QueryListener. Instance fields hold the init session, whose cookie store every later request
 * reuses, along with the popups, timer and polling flags.
 */
package com.brinetec.android.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.brinetec.android.plugin.config.AppInfo;
import com.brinetec.android.plugin.crypto.RSA;
import com.brinetec.android.plugin.crypto.TripleDesCipher;
import com.brinetec.android.plugin.device.DeviceInfo;
import com.brinetec.android.plugin.device.LocationFetcher;
import com.brinetec.android.plugin.http.biz.ExitSession;
import com.brinetec.android.plugin.http.biz.OrderQuery;
import com.brinetec.android.plugin.http.biz.PluginInit;
import com.brinetec.android.plugin.http.comm.Http;
import com.brinetec.android.plugin.http.comm.HttpTask;
import com.brinetec.android.plugin.http.itf.IHttpCallBack;
import com.brinetec.android.plugin.net.request.PayRequest;
import com.brinetec.android.plugin.pub.PluginUtil;
import com.brinetec.android.plugin.util.OneTwo;
import com.brinetec.android.plugin.util.ResourceUtils;
import com.brinetec.android.plugin.util.StringUtils;
import com.brinetec.android.plugin.util.SystemUtil;
import com.brinetec.android.plugin.view.CaptchaKeyboardPopup;
import com.brinetec.android.plugin.view.CardKeyboard;
import com.brinetec.android.plugin.view.ConfirmDialog;
import com.brinetec.android.plugin.view.ProgressDialog;
import com.brinetec.android.plugin.view.QuickPayPopup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 
 * 接口类
 * 
 */
public class BrinetecPluginPayIn {

	
	private Activity activity;
	/**
	 * Must be non-null: parseParams throws 1006 otherwise, and every listener calls it without a
	 * null check.
	 */
	private BrinetecPluginPayCallBack callback; // 回调

	
	/**
	 * Static entry point that returns once the init request is queued; the result arrives later
	 * through cb. A BrinetecPluginException from parsing keeps its own code, and any other
	 * exception becomes 9999. Example: with cb null, the constructor throws 1006, the catch logs
	 * and stores the error, and the null check skips the callback, so nothing is reported back.
	 */
	public static void doPay(final Activity actx, final Map<String, Object> params, final BrinetecPluginPayCallBack cb) {

		try {
			// This cast runs before any validation, so a non-String value throws
			// ClassCastException and is reported as 9999; a missing key stores null.
			packageName = (String)params.get("thePackageName");
			AppInfo.setPackageName(packageName);
			// The dialog is shown before construction so that every catch below has a progress
			// dialog to dismiss.
			ProgressDialog.show(actx, "正在进入银联手机支付\n信息已加密传送", false);
			BrinetecPluginPayIn pluginPayIn = new BrinetecPluginPayIn(actx, params, cb);
			pluginPayIn.initPlugin();
		}
		catch (BrinetecPluginException pe) {
			ProgressDialog.dismissProgress();
			recordErrorInfo(actx, pe.getErrCode(), pe.getErrMsg(), pe);
			if (cb != null) cb.callBack(null, pe.getErrCode(), pe.getErrMsg());
		}
		catch (Exception e) {
			ProgressDialog.dismissProgress();
			recordErrorInfo(actx, "9999", "系统未知异常！检查提交包名是否正确或权限设置", e);
			if (cb != null) cb.callBack(null, "9999", "系统未知异常！检查提交包名是否正确或权限设置");
		}
	}

	/**
	 * Static twin of logErrorInfo for use before an instance exists. It logs the error, then
	 * appends one JSON entry with code, message, local timestamp and optional exception message to
	 * the array kept under "ErrorInfo" in the plugin's shared preferences.
	 */
	@SuppressLint("SimpleDateFormat") 
	private static void recordErrorInfo(final Activity actx, final String errCode, final String errMsg, final Throwable errDetail) {
		
		if (errDetail != null) {
			Log.e("brinetec", String.format("错误码:%s,错误消息:%s", errCode, errMsg), errDetail);
		}
		else {
			Log.e("brinetec", String.format("错误码:%s,错误消息:%s", errCode, errMsg));
		}

		try {
			JSONObject theErr = new JSONObject();
			theErr.put("errCode", errCode);
			theErr.put("errMsg" , errMsg);
			theErr.put("errTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			if (errDetail != null) {
				theErr.put("errDetail", errDetail.getMessage());
			}
			
			// If the stored text is not a valid JSON array, the JSONException is caught below and
			// this error is logged but not stored.
			String errInfo = ResourceUtils.getPrefString(actx, PluginUtil.getSharedPreferencesName(), "ErrorInfo", null);
			JSONArray errInfos = new JSONArray();
			if (errInfo != null) {
				errInfos = new JSONArray(errInfo);
			}
			errInfos.put(theErr);
			
			ResourceUtils.setPrefString(actx, PluginUtil.getSharedPreferencesName(), "ErrorInfo", errInfos.toString());
		}
		catch (JSONException e) {
			Log.e("brinetec", "记录错误信息出错！");
		}
	}

	
	public static String getVersionName() {
		return "2.1.2";
	}

	
	/**
	 * Activity and callback are assigned before parseParams because it passes activity to initEnv
	 * and checks callback.
	 */
	private BrinetecPluginPayIn(final Activity actx, final Map<String, Object> params, final BrinetecPluginPayCallBack cb) throws BrinetecPluginException {
		this.activity = actx;
		this.callback = cb;
		parseParams(params);
	}

	
	/**
	 * Raw JSON string of the caller's request; it is sent again with every order query.
	 */
	private String upPayRequest;    // 银联手机请求参数
	private String environment;     // 环境配置
	/**
	 * Read from the MerchOrderId key of upPayRequest in parseParams.
	 */
	private String merchOrderId;    // 商户订单号

	
	/**
	 * Static, so each doPay call overwrites the value for all instances.
	 */
	private static String packageName;
	/**
	 * Http of the most recent init attempt; pay, query and exit requests reuse its cookie store
	 * and session id, and InitListener.fail reads its status code.
	 */
	private Http session; 
	/**
	 * Counts server-requested ReSend retries of init; starts at 0 for each instance.
	 */
	private int reSendCount;        

	/**
	 * Http of the latest pay submission, kept so PayListener.fail can read its status code.
	 */
	private Http payRequest; 
	private String mobile = ""; 
	/**
	 * Filled from the init package; "1" makes submitPayment attach mobile and the SMS code.
	 */
	private String smsFlag = ""; 

	private ConfirmDialog messageDialog;
	private ConfirmDialog queryDialog;
	private QueryWaitThread queryWaitThread = null;
	/**
	 * Whichever popups were created are closed by dismissDialogs and toggled by setDialogsEnabled;
	 * null ones are skipped.
	 */
	private QuickPayPopup quickPayDialog = null; // 密码输入框
	private CardKeyboard creditCardDialog = null;   // 信用卡
	private CaptchaKeyboardPopup debitCardDialog = null;  // 金融卡
	/**
	 * Holds the last QueryEndFlag seen across query responses, so a response without the key
	 * reuses the previous value; the initial "" does not hold polling open.
	 */
	String queryEndFlag = "";
	
	/**
	 * Set by the countdown's onFinish; once true, a QueryEndFlag of "0" no longer defers the
	 * result.
	 */
	private boolean queryTimedOut = false;
	/**
	 * Stops a second result callback when several polling queries return after the session has
	 * finished.
	 */
	private boolean queryFinished = false;	
	private QueryCountDownTimer queryTimer;
	private String systemTimeStamp;
	
	/**
	 * Encrypted coordinates; null until LocationHandler receives a fix with a nonzero latitude,
	 * then sent as a cookie with pay and query requests.
	 */
	private String location;

	/**
	 * Runs the local setup steps, then queues the init request. Any setup failure becomes a 1010
	 * exception, which doPay catches and reports.
	 */
	private void initPlugin() throws BrinetecPluginException {

		Log.i("brinetec", "BrinetecPluginPayIn -doPay ...");

		try {
			// The four steps run in this order, and the first one that throws skips the rest.
			PluginUtil.initAppPath(activity);
			PluginUtil.initAppConfig(activity);
			PluginUtil.initDomainIndex(activity);
			PluginUtil.initAppKey(activity);
		}
		catch (Exception e) {
			Log.e("brinetec", "插件系统初始化失败！",e);
			throwPayException("1010", "插件初始始化失败！",e);
		}
		requestPluginInit();
		// Logged right after queuing, so it marks a sent request, not a finished init.
		Log.i("brinetec", "BrinetecPluginPayIn -doPay ok.");
	}

	
	/**
	 * Builds and sends one init request. It is called again on a domain switch and on ReSend, and
	 * each call replaces session so listeners read status and cookies from the newest attempt.
	 */
	private void requestPluginInit() {

		PluginInit initRequest = new PluginInit();
		initRequest.setUpPayReq(upPayRequest);
		initRequest.setMerchOrderId(merchOrderId);
		initRequest.setContext(activity);
		Http connSession = initRequest.getHttp();    
		connSession.setHttpParams(initRequest.getHttpParams(false));                
		// Assigned before execute so that InitListener reads this attempt's Http.
		this.session = connSession;
		
		HttpTask brinetecTask = new HttpTask();
		brinetecTask.setCallBack(new InitListener());
		brinetecTask.setRequest(initRequest);
		brinetecTask.execute();
		
	}
	
	
	private class InitListener implements IHttpCallBack {

		@Override
		public void fail(Exception e) {
			if (e != null) {
				Log.e("brinetec", "插件初始化通讯异常！", e);
			}
			else {
				Log.e("brinetec", "插件初始化通讯异常！");
			}

			// 判断后台服务器是否响应请求
			if (e != null && session.getStatusCode() == 0) {
				// When changeDomain reports no other domain, the session ends with 2011; otherwise
				// init is sent again on the new domain.
				if (!PluginUtil.changeDomain()) {
					reportError("2011", "网络有误，请检查后重试！");
				}
				else {
					requestPluginInit();   // 初始化插件
				}
				return;
			}
			reportError("2012", "网络有误，请求失败，网络状态[" +session.getStatusCode()+ "]！");
		}

		@Override
		public void success(String result) {

			try {
				// The domain that answered is saved (in production only) before the response is
				// examined, so a null or failed response also saves it.
				PluginUtil.saveSussDomain(activity);

				if (result == null) {
					notifyFailure("2001", "插件初始化通讯响应异常");
					return;
				}


				Log.d("brinetec", "插件初始化响应："+ result);
				JSONObject jsonData = null; 
				try {
					Log.d("hx", result);
					jsonData = new JSONObject(result);
				}
				catch (Exception e) {
					notifyFailure("2002", "插件初始化通讯响应解析异常");
					return;
				}

				// Any errCode key marks failure, whatever its value; the server's info text is
				// used when present.
				if (jsonData.has("errCode")) {
					if (jsonData.has("info")) {
						notifyFailure("2003", jsonData.getString("info"));
					}
					else {
						notifyFailure("2003", "插件初始化通讯错误！");
					}
					return;
				}

				JSONObject pkg = null;

				try {
					pkg = jsonData.getJSONObject("package");
					Log.d("hx", pkg.toString());// 获取包
				}
				catch (Exception e) {
					notifyFailure("2004", "插件初始化响应解析package异常！");
					return;
				}

				// 更新插件配置信息
				try {
					// Unlike 2006 below, this path passes the exception on so its message is
					// logged and stored.
					PluginUtil.updateAppConfig(activity, pkg);
				}
				catch (Exception e) {
					handleErrorAndReset("2005", "更新配置出错！", e);
					return;
				}

				// 更新密钥文件
				try {
					PluginUtil.updateAppKey(pkg, activity);
				}
				catch (Exception e) {
					notifyFailure("2006", "更新密钥文件出错！");
					return;
				}

				// 判断重发
				if (pkg.has("ReSend") && "1".equals(pkg.get("ReSend"))) {
					if (reSendCount++ > 3) {
						notifyFailure("2007", "连续初始化次数过多，服务器存在问题，请检查！");
						return;
					}
					requestPluginInit();
					return;
				}

				// A missing retCode is treated as success; any other code and its retMsg go
				// straight to the callback.
				if (pkg.has("retCode") && !"0000".equals(pkg.get("retCode"))) {
					notifyFailure(pkg.getString("retCode"), pkg.getString("retMsg"));
					return;
				}

				// 显示支付页
				String amount = " ";
				String bankName = " ";
				String bankAcc4 = " ";
				String mobileNo4 = " ";
				String smsSendFlag = " ";
				String countDownTime = " ";
				String orderType = "0";
				String tipMessage = " ";
				String btnTitle = " 支 付";
				// Default "1" skips the quick-pay popup and goes straight to the keyboard for the
				// AccType.
				String keyPayFlag = "1";

				if (pkg.has("KeyPayFlag")) {
					keyPayFlag = pkg.getString("KeyPayFlag");
				}

				String systemTimeStamp = "null";
				if (pkg.has("SystemTimeStamp")) {
					systemTimeStamp = pkg.getString("SystemTimeStamp");
				}

				// Copied to the field because the credit-card keyboard opened later from the
				// quick-pay callback reads it there.
				BrinetecPluginPayIn.this.systemTimeStamp = systemTimeStamp;
				
				if (pkg.has("Amount")) {
					amount = pkg.getString("Amount");

				}

				if (pkg.has("BankName")) {
					bankName = pkg.getString("BankName");
				}

				if (pkg.has("BankAcc4")) {
					bankAcc4 = pkg.getString("BankAcc4");
				}

				if (pkg.has("BankId")) {
					pkg.getString("BankId");
				}

				if (pkg.has("IconUrl")) {
					pkg.getString("IconUrl");
				}

				if (pkg.has("IconExt")) {
					pkg.getString("IconExt");
				}

				if (pkg.has("SMSFlag")) {
					smsFlag = pkg.getString("SMSFlag");
				}

				if (pkg.has("MobileNo4")) {
					mobileNo4 = pkg.getString("MobileNo4");
				}

				if (pkg.has("Mobile")) {
					mobile = pkg.getString("Mobile");
				}

				if (pkg.has("SMSSendFlag")) {
					smsSendFlag = pkg.getString("SMSSendFlag");
				}
				
				if (pkg.has("CountDownTime")) {
					countDownTime = pkg.getString("CountDownTime");
				}
				
				if (pkg.has("OrderType")) {
					orderType = pkg.getString("OrderType");
				}
			
				if (pkg.has("TipMessage")) {
					tipMessage = pkg.getString("TipMessage");
				}
				
				if (pkg.has("BtnTitle")) {
					btnTitle = pkg.getString("BtnTitle");
				}

				String clientVersion = "2.0.0";
				if (pkg.has("ClientVersion")) {
					clientVersion = pkg.getString("ClientVersion");
				}
			
				// OrderId and AccType are required; getString throws when either is missing, which
				// is caught below as 2010.
				final String orderId = pkg.getString("OrderId");
				final String accType = pkg.getString("AccType");
				
				activity.getPackageManager();
				// Location is fetched only when both permissions are held, on a separate thread;
				// the no-argument Handler is bound to the looper of the thread running this
				// callback, so fixes arrive there.
				boolean hasCoarseLocation = DeviceInfo.hasPermission(activity, "android.permission.ACCESS_COARSE_LOCATION");
				boolean hasFineLocation = DeviceInfo.hasPermission(activity, "android.permission.ACCESS_FINE_LOCATION");
				if (hasCoarseLocation && hasFineLocation) {
					final LocationFetcher locationFetcher = new LocationFetcher(activity, new LocationHandler());
					new Thread(new Runnable() {
						@Override
						public void run() {
							locationFetcher.start();
						}
					}).start(); 
				}
				else {
					Log.d("brinetec", "No Permission Location"); 
				}

				// The init progress dialog is closed before any popup opens or a direct submission
				// shows its own dialog.
				ProgressDialog.dismissProgress();

				// Version "2.0.1" skips all user input and submits at once with no encrypted data
				// and an empty SMS code.
				if ("2.0.1".equals(clientVersion)) {
					submitPayment(orderId, null, "");
					return;
				}

				// Twelve fields joined by "|" in this fixed order. Example: amount "0.01", no
				// BankName or BankAcc4, and AccType "01" gives a string that starts "0.01| |
				// |01|".
				StringBuilder theDetail = new StringBuilder();
				theDetail.append(amount);
				theDetail.append("|").append(bankName);
				theDetail.append("|").append(bankAcc4);
				theDetail.append("|").append(accType);				
				theDetail.append("|").append(smsFlag);
				theDetail.append("|").append(mobileNo4);
				theDetail.append("|").append(smsSendFlag);
				theDetail.append("|").append(countDownTime);
				theDetail.append("|").append(mobile);
				theDetail.append("|").append(orderType);
				theDetail.append("|").append(tipMessage);
				theDetail.append("|").append(btnTitle);
				
				final String orderInfo = theDetail.toString();
				// First child of the content view, used as the anchor for every popup.
				final View decorView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
				Log.d("hx", orderInfo);
				
				// KeyPayFlag "2" opens the quick-pay popup first. quickPayCancelled "false" submits
				// captcha as the SMS code. Otherwise it switches to the keyboard for the AccType.
				if ("2".equals(keyPayFlag)) {
					// Any result other than "success" ends the session as a user exit (2013).
					quickPayDialog = QuickPayPopup.show(activity, decorView, session.getCookieStore(), orderInfo, new QuickPayPopup.PayResultListener() {
							@Override
							public void onResult(String result, String quickPayCancelled, String captcha) {
								if (!"success".equals(result)) {
									notifyFailure("2013", "用户主动退出插件！");
									return;
								}
								
								if ("false".equals(quickPayCancelled)) {
									submitPayment(orderId, null, captcha);
								}
								else {
									// The static flag is cleared before this programmatic dismiss,
									// the same way dismissDialogs handles every popup.
									QuickPayPopup.notifyOnDismiss = false;
									
									if (quickPayDialog.isShowing()) {
										quickPayDialog.dismiss();
									}
									
									// An AccType other than "01" or "02" opens no further popup
									// here.
									if ("01".equals(accType)) {
										debitCardDialog = CaptchaKeyboardPopup.show(activity, decorView, orderInfo, 6, 6, session.getCookieStore(), new CaptchaKeyboardPopup.PasswordResultListener() {
												@Override
												public void onResult(String result, String password, String captcha) {
													if (!"success".equals(result)) {
														notifyFailure("2013", "用户主动退出插件！");
														return;
													}

													// Builds the PIN block as a two-digit length, the
													// password and the order id. Example: password
													// "123456" and order id "A1" give "06123456A1",
													// which is encrypted with the "PinPKey" key; an
													// empty result ends with 2008.
													String pwdLen = null;
													if (password.length() < 10) {
														pwdLen = "0" +password.length();
													}
													else {
														pwdLen = "" +password.length();
													}
													String thePwd = pwdLen + password + orderId;

													String pwdAfterEncrypt = RSA.encryptForPin(PluginUtil.getKey("PinPKey"), thePwd);

													if (StringUtils.isEmpty(pwdAfterEncrypt)) {
														notifyFailure("2008", "借记卡密码加密失败！");
														return;
													}

													submitPayment(orderId, pwdAfterEncrypt, captcha);
												}
											});
									}
									else if ("02".equals(accType)) {
										creditCardDialog = CardKeyboard.create(activity, decorView, orderInfo, 3, 3, BrinetecPluginPayIn.this.systemTimeStamp,
											session.getCookieStore(), new CardKeyboard.PaymentListener() {
												@Override
												public void onResult(String result, String expiryYear, String expiryMonth, String cvv2, String captcha) {
													if (!"success".equals(result)) {
														notifyFailure("2013", "用户主动退出插件！");
														return;
													}

													// expiryMonth is padded to two digits by numeric value,
													// so "5" becomes "05". Integer.valueOf throws on
													// non-numeric text.
													if (Integer.valueOf(expiryMonth) < 10) {
														expiryMonth = "0" +expiryMonth;
													}

													// The first two characters of expiryYear are dropped,
													// so "2612" becomes "12". With expiryMonth "05" and a
													// 3-digit cvv2, cvn2 has 7 characters and gets the
													// prefix "07".
													expiryYear = expiryYear.substring(2);
													String cvn2 = expiryMonth + expiryYear + cvv2;

													String cvn2Len = null;
													if (cvn2.length() < 10) {
														cvn2Len = "0" + cvn2.length();
													}
													else {
														cvn2Len = "" + cvn2.length();
													}

													// Uses the same length-prefix layout as the debit
													// PIN block; an empty encryption result ends with
													// 2009.
													String thePwd = cvn2Len + cvn2 + orderId;
													String pwdAfterEncrypt = RSA.encryptForPin(PluginUtil.getKey("PinPKey"), thePwd);

													if (StringUtils.isEmpty(pwdAfterEncrypt)) {
														notifyFailure("2009", "信用卡CVN2加密失败！");
														return;
													}

													submitPayment(orderId, pwdAfterEncrypt, captcha);
												}
											});
									}
								}
							}
						});
				}
				else if ("01".equals(accType)) {
					// Direct debit path used when KeyPayFlag is not "2"; the PIN block is built
					// the same way as in the quick-pay fallback.
					debitCardDialog = CaptchaKeyboardPopup.show(activity, decorView, orderInfo, 6, 6, session.getCookieStore(), new CaptchaKeyboardPopup.PasswordResultListener() {
							@Override
							public void onResult(String result, String password, String captcha) {
								
								if (!"success".equals(result)) {
									notifyFailure("2013", "用户主动退出插件！");
									return;
								}

								String pwdLen = null;
								if (password.length() < 10) {
									pwdLen = "0" +password.length();
								}
								else {
									pwdLen = "" +password.length();
								}
								
								String thePwd = pwdLen + password + orderId;

								String pwdAfterEncrypt = RSA.encryptForPin(PluginUtil.getKey("PinPKey"), thePwd);

								if (StringUtils.isEmpty(pwdAfterEncrypt)) {
									notifyFailure("2008", "借记卡密码加密失败！");
									return;
								}

								submitPayment(orderId, pwdAfterEncrypt, captcha);
							}
						});
				}
				else if ("02".equals(accType)) {
					// Direct credit path. This listener runs after success has returned, so its
					// exceptions, such as from Integer.valueOf or substring, do not reach the
					// catch blocks below.
					creditCardDialog = CardKeyboard.create(activity, decorView, orderInfo, 3, 3, systemTimeStamp, session.getCookieStore(), new CardKeyboard.PaymentListener() {
							@Override
							public void onResult(String result, String expiryYear, String expiryMonth, String cvv2, String captcha) {
						
								if (!"success".equals(result)) {
									notifyFailure("2013", "用户主动退出插件！");
									return;
								}

								// "12" is left as it is, while "5" becomes "05".
								if (Integer.valueOf(expiryMonth) < 10) {
									expiryMonth = "0" + expiryMonth;
								}

								expiryYear = expiryYear.substring(2);
								String cvn2 = expiryMonth + expiryYear + cvv2;

								String cvn2Len = null;
								if (cvn2.length() < 10) {
									cvn2Len = "0" + cvn2.length();
								}
								else {
									cvn2Len = "" + cvn2.length();
								}

								String thePwd = cvn2Len + cvn2 + orderId;
								String pwdAfterEncrypt = RSA.encryptForPin(PluginUtil.getKey("PinPKey"), thePwd);	// 信用卡CVN2加密

								if (StringUtils.isEmpty(pwdAfterEncrypt)) {
									notifyFailure("2009", "信用卡CVN2加密失败！");
									return;
								}

								submitPayment(orderId, pwdAfterEncrypt, captcha);
							}
						});
				}
			}
			catch (SecurityException se) {
				handleErrorAndReset("2020", "权限未开启！" + se.getMessage(), se);
			}
			catch (Exception e) {
				handleErrorAndReset("2010", "插件初始化通讯响应处理异常！",e);
			}
		}
	}

	
	@SuppressLint("HandlerLeak") 
	private class LocationHandler extends Handler {
		public LocationHandler() {
			super();
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only messages with what 0 carry a fix. A latitude of exactly 0 is treated as no fix
			// and leaves location unchanged.
			if (msg.what == 0) {
				JSONObject jsonObj = (JSONObject) msg.obj;
				try {
					double lat = jsonObj.getDouble("lat");
					double lng = 0d;
					
					if (lat != 0) {
						lng = jsonObj.getDouble("lng");
						// Example: lat 31.2 and lng 121.5 give "31.2,121.5", which is
						// triple-DES-encrypted with the AppInfo key and converted by
						// OneTwo.one2two.
						String theLocStr = lat +","+lng;
						byte[] encryptData = TripleDesCipher.encrypt(AppInfo.getKey(), theLocStr.getBytes());
						location = OneTwo.one2two(encryptData);
						Log.d("hx", "定位信息-->" + "errCode：" + jsonObj.getInt("errCode") + "/errMsg:" + jsonObj.getString("errMsg") + "/lng:" + jsonObj.getDouble("lng") + "/lat:" + lat);
					}
				}
				catch (Exception e) {
					// Any failure is only printed, and location keeps its previous value, possibly
					// null.
					e.printStackTrace();
				}
			}
		}
	}

	
	
	/**
	 * Sends one pay request and hands the reply to PayListener. Popup input is hidden until a
	 * retry re-enables it. encryptedData is left off when null (the "2.0.1" path), and the mobile
	 * number and SMS code are added only when smsFlag is "1".
	 */
	private void submitPayment(final String orderId, final String encryptedData, final String smsCode) {
		ProgressDialog.show(activity, "支付中...\n信息已加密传送", false);
	
		setDialogsEnabled(false);

		PayRequest payRequest = new PayRequest();
		payRequest.setOrderId(orderId);
		if (encryptedData != null) {
			payRequest.setEncryptedData(encryptedData);
		}
		payRequest.setImsi(SystemUtil.getIMSI(activity));
		
		if ("1".equals(smsFlag)) {
			payRequest.setMobile(mobile);
			payRequest.setSmsCode(smsCode);
		}
		
		payRequest.getHttp().setHttpParams(payRequest.getHttpParams());
	
		Http connPay = payRequest.getHttp();                 
		// Shares the init session's cookie store so the pay request runs in the same server
		// session.
		connPay.setCookieStore(session.getCookieStore());                                  
		BrinetecPluginPayIn.this.payRequest = connPay;             
		
		if (location != null) {
			Log.d("brinetec", "---->>获取位置信息" + location );
			// This explicit cookie names both the encrypted location and the init session's id.
			connPay.setCookie("PPI_location="+location+";JSESSIONID=" + session.getSessionId());
		}
		
		HttpTask brinetecTask = new HttpTask();
		brinetecTask.setCallBack(new PayListener());
		brinetecTask.setRequest(payRequest);
		brinetecTask.execute();
		
	}

	
	private class PayListener implements IHttpCallBack {

		/**
		 * A nonzero status ends with 3003 and no exit request. Status 0 leaves the outcome
		 * unknown, so the order is queried instead.
		 */
		@Override
		public void fail(Exception e) {
			
			if (e != null) {
				Log.e("brinetec", "确认支付通讯异常！", e);
			}
			else {
				Log.e("brinetec", "确认支付通讯异常！");
			}

			// 判断后台服务器是否响应请求
			if (payRequest.getStatusCode() != 0) {
				reportError("3003", "支付通讯异常！");
				return;
			}
			queryOrder();
		}

		@Override
		public void success(String result) {
			if (result == null) {
				notifyFailure("3001", "支付通讯响应异常！");
				return;
			}

			Log.d("brinetec", "订单支付返回："+ result); 

			String clientVersion = "2.0.0";
			String rePay = " ";
			String orderType = "";
			String queryWaitTime = "20";
			String queryFrequency = "10";
			String status = null;
			String message = "支付出错，请尝试重新支付！";

			try {
				JSONObject jsonData = new JSONObject(result);

				if (jsonData.has("ClientVersion")) {
					clientVersion = jsonData.getString("ClientVersion");
				}

				if (jsonData.has("RePay")) {
					rePay = jsonData.getString("RePay");
				}

				if (jsonData.has("OrderType")) {
					orderType = jsonData.getString("OrderType");
				}

				status = jsonData.getString("Status");

				if (jsonData.has("respDesc")) {
					message = jsonData.getString("respDesc");
				}

				if (jsonData.has("WaitTime")) {
					queryWaitTime = jsonData.getString("WaitTime");
				}

				if (jsonData.has("QueryTime")) {
					queryFrequency = jsonData.getString("QueryTime");
				}
			}
			catch (JSONException e) {
				handleErrorAndReset("3002", "支付通讯响应解析异常！", e);
				return;
			}

			// Version "2.0.1" skips polling and retry handling and passes the raw response to the
			// callback.
			if ("2.0.1".equals(clientVersion)) {
				ProgressDialog.dismissProgress();
				sendCancelRequest();

				dismissDialogs();
				callback.callBack(result, null, null);
				AppInfo.reset();
				return;
			}

			// 定时查询订单结果
			if ("1".equals(orderType) && "06".equals(status)) {
				queryTimer = new QueryCountDownTimer(Integer.valueOf(queryWaitTime), 1000, Integer.valueOf(queryFrequency));
				queryTimer.start();
			}
			else {
				ProgressDialog.dismissProgress();

				// RePay "1" keeps the popups open and asks the user; confirming re-enables input
				// for another submission.
				if ("1".equals(rePay)) {
					showRetryDialog(1, message, result);
					return;
				}

				sendCancelRequest();

				dismissDialogs();
				// The raw pay response is passed as the result with no error code.
				callback.callBack(result, null, null);
				
				AppInfo.reset();
			}
		}
	}

	private class QueryListener implements IHttpCallBack {
		
		/**
		 * Uses notifyFailure, so an exit request is sent before 4004 is reported.
		 */
		@Override
		public void fail(Exception e) {
			if (e != null) {
				Log.e("brinetec", "订单查询通讯异常!", e);
			}
			else {
				Log.e("brinetec", "订单查询通讯异常！");
			}
			notifyFailure("4004", "订单查询通讯异常！");
		}

		@Override
		public void success(String result) {
			if (result == null) {
				ProgressDialog.dismissProgress();
				notifyFailure("4001","订单查询通讯响应异常！");
				return;
			}

			Log.d("brinetec", "查询订单通讯返回："+ result);

			JSONObject jsonData = null;
			try {
				jsonData = new JSONObject(result);   // 转换成JSON数据类型
			}
			catch (Exception e) {
				notifyFailure("4003","订单查询响应解析异常！");
				return;
			}

			try {
				if (jsonData.has("QueryEndFlag")) {
					queryEndFlag = jsonData.getString("QueryEndFlag");
				}

				// Order type "1" answers a polling query. A flag of "0" before timeout waits for
				// the next query; otherwise the first such response ends the session and later
				// ones are ignored.
				if (jsonData.has("OrderType") && "1".equals(jsonData.getString("OrderType"))) {

					if ("0".equals(queryEndFlag) && !queryTimedOut) {
						return;
					}

					if (queryFinished) {
						return;
					}
					queryFinished = true;

					ProgressDialog.dismissProgress();

					if (queryTimer != null) {
						queryTimer.cancel();
					}
					
					sendCancelRequest();

					dismissDialogs();
					callback.callBack(result, null, null);
					
					AppInfo.reset();
					return;
				}

				// 判断支付返回信息
				if (!jsonData.has("NotifyString")) {
					notifyFailure("4005", "订单查询通讯数据有误！");
					return;
				}

				String notifyStr = jsonData.getString("NotifyString");
				ProgressDialog.dismissProgress();
				// Any countdown is stopped before one of the Action outcomes below; a response
				// whose Action matches none of them returns with no callback.
				if (queryTimer != null) queryTimer.cancel();

				// Action "1" offers a retry in mode 1, where cancel is a user exit (2013). Action
				// "2" waits and lets the user query again. Action "3" ends with NotifyString.
				// Action "4" ends with 4006.
				if (jsonData.has("Action") && "1".equals(jsonData.get("Action"))) {
					showRetryDialog(1, jsonData.getString("ActionTip"), notifyStr);
					return;
				}

				// 弹出框 等待后再次查询
				if (jsonData.has("Action") && "2".equals(jsonData.get("Action"))) {
					// 确认回调函数
					ConfirmDialog.DialogClickListener confirmDialogClickListener = new ConfirmDialog.DialogClickListener() {
						@Override
						public void onDialogClick(View v) {
							if (v.getId() == ResourceUtils.getId(activity, "brinetec_dia_cancel")) {
								
								// The wait thread checks this flag about once a second and stops
								// at the next check.
								queryWaitThread.cancelled = true;

								queryDialog.dismiss();
								sendCancelRequest();
								dismissDialogs();
								callback.callBack(notifyStr, null, null);
								
								AppInfo.reset();
								return;
							}

							if (v.getId() == ResourceUtils.getId(activity, "brinetec_dia_ok")) {
								queryOrder();

								queryDialog.dismiss();
								ProgressDialog.show(activity, "查询中...", false);
								return;
							}
						}

					};

					queryDialog = new ConfirmDialog(activity, false, 1, confirmDialogClickListener);
					queryDialog.show();
					
					Display display = activity.getWindowManager().getDefaultDisplay();
					WindowManager.LayoutParams params = queryDialog.getWindow().getAttributes();
					params.height = WindowManager.LayoutParams.WRAP_CONTENT;
					// The dialog takes 85% of the screen width and wraps its content height.
					params.width = (int) (display.getWidth() * 0.85);

					queryDialog.getWindow().setAttributes(params);

					queryWaitThread = new QueryWaitThread();
					queryWaitThread.start();
				}

				if (jsonData.has("Action") && "3".equals(jsonData.get("Action"))) {
					sendCancelRequest();
					dismissDialogs();
					callback.callBack(notifyStr, null, null);
					
					AppInfo.reset();
					return;
				}

				// Both keys are required: getString throws when either is missing, which lands in
				// the catch as 4003. Otherwise the callback gets the fixed code 4006.
				if (jsonData.has("Action") && "4".equals(jsonData.get("Action"))) {

					jsonData.getString("respCode");
					jsonData.getString("respDesc");

					sendCancelRequest();
					dismissDialogs();
					callback.callBack(null, "4006", "支付异常");
					AppInfo.reset();
					return;

				}

			}
			catch (Exception e) {
				// Covers JSON errors and any other exception from the Action handling.
				notifyFailure("4003","订单查询响应解析异常！");
				return;
			}
		}
	}
	
	/**
	 * The cancel request reuses the init session key. ExitSession is its own listener, so its
	 * result never reaches the callback.
	 */
	private void sendCancelRequest() {
		ExitSession cancelRequest = new ExitSession();
		// Uses the cookie store from the latest init request; nothing waits for this request to
		// finish.
		cancelRequest.getHttp().setCookieStore(session.getCookieStore());
		HttpTask brinetecTask = new HttpTask();
		brinetecTask.setCallBack(cancelRequest);
		brinetecTask.setRequest(cancelRequest);
		brinetecTask.execute();
	}

	// 关闭 支付框
	private void dismissDialogs() {

		// Only showing popups are dismissed, and each popup's static notify flag is cleared just
		// before its dismiss.
		if (creditCardDialog != null) {
			if (creditCardDialog.isShowing()) {
				CardKeyboard.notifyOnDismiss = false;
				creditCardDialog.dismiss();
			}
		}
		
		if (quickPayDialog != null) {
			if (quickPayDialog.isShowing()) {
				QuickPayPopup.notifyOnDismiss = false;
				quickPayDialog.dismiss();
			}
		}
		
		if (debitCardDialog != null) {
			if (debitCardDialog.isShowing()) {
				CaptchaKeyboardPopup.notifyFailOnDismiss = false;
				debitCardDialog.dismiss();
			}
		}
	}

	// 支付框设置 输入框is isEnabled
	private void setDialogsEnabled(boolean isEnabled) {
		// Called with false while a payment is in flight and with true when the retry dialog is
		// confirmed.
		if (creditCardDialog != null) {
			creditCardDialog.setInputMessageVisible(isEnabled);
		}
		if (quickPayDialog != null) {
			quickPayDialog.setInputMsgVisible(isEnabled);
		}
		if (debitCardDialog != null) {
			debitCardDialog.showInputPanel(isEnabled);
		}
	}

	/**
	 * Sends one order query built from the caller's request and merchant order id. It is called
	 * from countdown ticks, the countdown's finish, a pay failure with status 0, and the continue
	 * button of the Action "2" dialog.
	 */
	private void queryOrder() {
		Log.d("hx", "Query");
		
		OrderQuery queryRequest = new OrderQuery();
		queryRequest.setUpPayReq(upPayRequest);
		queryRequest.setMerchOrderId(merchOrderId);
		queryRequest.getHttp().setHttpParams(queryRequest.getHttpParams());
		
		queryRequest.getHttp().setCookieStore(session.getCookieStore());
		if (location != null) {
			Log.d("brinetec", "---->>获取位置信息" + location );
			queryRequest.getHttp().setCookie("PPI_location="+location+";JSESSIONID=" + session.getSessionId());
		}
		
		HttpTask brinetecTask = new HttpTask();
		brinetecTask.setCallBack(new QueryListener());
		brinetecTask.setRequest(queryRequest);
		brinetecTask.execute();
	}

	/**
	 * Both calls here pass mode 1, where cancel closes the popups and ends as a user exit (2013).
	 * Confirm only closes this dialog and re-enables popup input.
	 */
	private void showRetryDialog(final int mode, final String message, final String orderData) {
		
		messageDialog = new ConfirmDialog(activity, false, 1, new ConfirmDialog.DialogClickListener() {
				@Override
				public void onDialogClick(View v) {
					if (v.getId() == ResourceUtils.getId(activity,"brinetec_dia_cancel")) {
						dismissDialogs();
						messageDialog.dismiss();
						
						if (mode == 1) {
							notifyFailure("2013", "用户主动退出插件！");
						}
						return;
					}
					
					if (v.getId() == ResourceUtils.getId(activity,"brinetec_dia_ok")) {
						messageDialog.dismiss();
						
						setDialogsEnabled(true);
						return;
					}
				}
			});
		
		messageDialog.setTitleVisible(false);
		messageDialog.setMessage(message);
		messageDialog.show();

		Display display = activity.getWindowManager().getDefaultDisplay(); 
		WindowManager.LayoutParams params = messageDialog.getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// The dialog takes 80% of the screen width.
		params.width = (int) (display.getWidth() * 0.8); 

		messageDialog.getWindow().setAttributes(params);
	}

	/**
	 * "upPay.Req" and "Environment" are required. An environment outside "00" to "03" falls back
	 * to "00", and only "02" also requires dev_ip and dev_port. Assigning a non-String value
	 * throws ClassCastException, which doPay reports as 9999.
	 */
	private void parseParams(final Map<String, Object> params) throws BrinetecPluginException {
		
		upPayRequest = getParam(params, "upPay.Req");
		environment = getParam(params, "Environment");
		
		// 设置环境
		if (!"00".equals(environment) && !"01".equals(environment) && !"02".equals(environment) && !"03".equals(environment)) {
			environment = "00";
		}
		
		if ("02".equals(environment)) {
			String devIp = getParam(params, "dev_ip");
			String devPort = getParam(params, "dev_port");
			PluginUtil.initEnv(activity, environment, devIp, devPort);
		}
		else {
			PluginUtil.initEnv(activity, environment, "", "");
		}
		
		try {
			// upPay.Req must be a JSON object with a MerchOrderId key; otherwise the error is
			// 1004.
			JSONObject requestData = new JSONObject(upPayRequest);
			merchOrderId = requestData.getString("MerchOrderId");
		}
		catch (Exception e) {
			throwPayException("1004", "无法获取商户订单号，upPay.Req解析失败！", e);
		}
		
		if (merchOrderId == null) {
			throwPayException("1005", "无法获取商户订单号，MerchOrderId是空值！");
		}

		// 结果回调
		if (callback == null) {
			throwPayException("1006", "未提交参数payCallBack！");
		}
	}

	/**
	 * A missing key gives 1001 and a null value gives 1002. The unchecked cast only fails later,
	 * at the caller's assignment.
	 */
	@SuppressWarnings("unchecked")
	private <T> T getParam(final Map<String, Object> params, final String paramName) throws BrinetecPluginException {
		if (!params.containsKey(paramName)) {
			throwPayException("1001", "未提交支付参数" +paramName + "！");
		}

		Object paramValue = params.get(paramName);
		if (paramValue == null) {
			throwPayException("1002","提交支付参数" +paramName+ "是空值！");
		}

		return (T) paramValue;
	}

	/**
	 * Always throws; the caller's following statements run only when its own check did not call
	 * this.
	 */
	private void throwPayException(final String errCode, final String errMsg) throws BrinetecPluginException {
		throw new BrinetecPluginException(errCode, errMsg);
	}

	private void throwPayException(final String errCode, final String errMsg, final Throwable cause) throws BrinetecPluginException {
		throw new BrinetecPluginException(errCode, errMsg, cause);
	}

	private void logError(final String errCode, final String errMsg) {
		logErrorInfo(errCode, errMsg, null);
	}

	/**
	 * Instance twin of recordErrorInfo that stores the error under the same "ErrorInfo" preference
	 * array using this session's activity.
	 */
	@SuppressLint("SimpleDateFormat") 
	private void logErrorInfo(final String errCode, final String errMsg, final Throwable errDetail) {
		if (errDetail != null) {
			Log.e("brinetec", String.format("错误码:%s,错误消息:%s", errCode, errMsg), errDetail);
		}
		else {
			Log.e("brinetec", String.format("错误码:%s,错误消息:%s", errCode, errMsg));
		}

		try {
			JSONObject theErr = new JSONObject();
			theErr.put("errCode", errCode);
			theErr.put("errMsg" , errMsg);
			theErr.put("errTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			
			if (errDetail != null) {
				theErr.put("errDetail", errDetail.getMessage());
			}
			
			String errInfo = ResourceUtils.getPrefString(activity, PluginUtil.getSharedPreferencesName(), "ErrorInfo", null);
			JSONArray errInfos = new JSONArray();
			if (errInfo != null) {
				errInfos = new JSONArray(errInfo);
			}
			errInfos.put(theErr);
			
			ResourceUtils.setPrefString(activity, PluginUtil.getSharedPreferencesName(), "ErrorInfo", errInfos.toString());
		}
		catch (JSONException e) {
			Log.e("brinetec", "记录错误信息出错！");
		}
	}

	/**
	 * Ends the session without an exit-session request, unlike notifyFailure.
	 */
	private void reportError(final String errCode, final String errMsg) { 
		handleError(errCode, errMsg, null);
	}

	/**
	 * Stores the error, closes the progress dialog, stops any countdown and closes the popups
	 * before the callback runs, then resets AppInfo. A user exit (2013) is passed as a fixed JSON
	 * result with respCode W101 and a null error code.
	 */
	private void handleError(final String errCode, final String errMsg, final Exception e) {
		logErrorInfo(errCode, errMsg, e);
		ProgressDialog.dismissProgress();
		if (queryTimer != null) queryTimer.cancel();
		dismissDialogs();
		
		if ("2013".equals(errCode)) {
			callback.callBack("{\"respDesc\":\"用户主动退出插件\",\"respCode\":\"W101\"}", null, "用户主动退出插件！");
		}
		else {
			callback.callBack(null, errCode, errMsg);
		}
	
		AppInfo.reset();
	}

	/**
	 * Sends the exit request and then ends the session with the given code and no exception
	 * detail.
	 */
	private void notifyFailure(final String errCode, final String errMsg) {
		handleErrorAndReset(errCode, errMsg, null);
	}

	private void handleErrorAndReset(final String errCode, final String errMsg, final Exception e) {
		// The exit request is queued before the callback runs.
		sendCancelRequest();
		
		handleError(errCode, errMsg, e);
	}

	// 定时请求支付结果查询
	class QueryCountDownTimer extends CountDownTimer {

		/**
		 * Both are in seconds, and intervalSeconds sets how often ticks send a query.
		 */
		private long totalSeconds;
		private long intervalSeconds;

	
		/**
		 * totalSeconds becomes milliseconds for the parent class; countDownInterval is already in
		 * milliseconds (1000 from PayListener).
		 */
		public QueryCountDownTimer(long totalSeconds, long countDownInterval, long queryInterval) {
			super(totalSeconds * 1000, countDownInterval);
			this.totalSeconds = totalSeconds;
			intervalSeconds = queryInterval;
		}

		/**
		 * Marks the timeout so that the next "0" QueryEndFlag no longer defers the result.
		 */
		@Override
		public void onFinish() {
			ProgressDialog.updateMessage("正在查单，请稍后...");
			queryTimedOut = true;
			queryOrder();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Truncates to whole seconds. A query is sent when elapsed seconds are a nonzero
			// multiple of the interval; a QueryTime of 0 makes the modulo throw
			// ArithmeticException.
			long second = millisUntilFinished / 1000;
			if (second != totalSeconds && (totalSeconds - second) % intervalSeconds == 0) {
				queryOrder();
			}
			ProgressDialog.updateMessage("处理中,请稍等\n倒计时( " + second + " )秒");
		}

	}

	// 开启线程 确认框点击等待后查询
	class QueryWaitThread extends Thread {
		/**
		 * Set by the dialog's cancel button; cleared when seen so the thread ends quietly.
		 */
		boolean cancelled = false; 

		@Override
		public void run() {
			// Ten passes of about one second each. The dot count cycles with i % 3 (one, two,
			// three dots), and the confirm text counts down from 9 to 0.
			for (int i = 0; i < 10; i++) {
				if (cancelled) {
					cancelled = false;
					return;
				}

				final int counter = i + 1;
				try {
					Thread.sleep(1000);
				}
				catch (InterruptedException e) {
					
				}

				// Text updates are skipped while the dialog is hidden, but the loop keeps running.
				if (queryDialog.isShowing()) {
					String message = "查询中.";
					for (int t = 0; t < (i % 3); t++) {
						message = message + ".";
					}
					final String markMessage = message;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							queryDialog.setConfirmEnabled(false);
							queryDialog.setMessage(markMessage);
							queryDialog.setConfirmText("等待(" +(10 - counter)+"秒)");
						}
					});
				}
			}

			// Unlocks the continue button after the loop unless cancel stopped the thread first.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					queryDialog.setMessage("是否继续查询");
					queryDialog.setConfirmEnabled(true);
					queryDialog.setConfirmText("继续查询");
				}
			});
		}
	}

}
