/*
 * Creating the presenter starts the payment: the constructor checks the params and loads the
 * config, then init runs, and each later step is picked inside the ServiceCallback of the step
 * before. The init answer kept in order feeds submitPin, while polling and finished are shared by
 * the poll timer and the query answers. Every failure path goes through onPaymentError to finish,
 * and once finished is set, later answers and scheduled polls do nothing.
 */
package com.brinetec.android.plugin.payin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brinetec.android.plugin.AppContext;
import com.brinetec.android.plugin.BrinetecPluginPayCallBack;
import com.brinetec.android.plugin.payin.PayinContract.PayinService;
import com.brinetec.android.plugin.payin.PayinContract.PayinService.ServiceCallback;
import com.brinetec.android.plugin.payin.PayinContract.PayinView;
import com.brinetec.android.plugin.pub.PluginConfig;
import com.brinetec.android.plugin.pub.PluginError;
import com.brinetec.android.plugin.util.AppStateUtils;
import com.brinetec.android.plugin.util.Logger;
import com.brinetec.android.plugin.util.StringUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Drives one payment from the merchant's params to its callback: checks the params, sets up PluginConfig, sends
 * the init request (again on "-1", a key update or another host), opens the popup the order asks for (KeyPayFlag
 * "2" password-free, else by AccType), pays, then offers a retry, polls a pending order or shows the order-query
 * dialog, and hands the result to the merchant. A user who leaves ends with W101 and the platform session closes.
 */
public class PayinPresenterImpl implements PayinContract.PayinPresenter {
	/** Init requests that may follow a "-1" answer before it counts as PEK0007. */
	private static final int MAX_INIT_RETRY = 3;
	private static final String QUERY_TRADE_ID = "crashQueryOrder";

	private final PayinView view;
	private final PayinService service;
	private final Map<String, Object> params;
	private final BrinetecPluginPayCallBack callBack;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String upPayReq;
	private String merchOrderId;
	/** The init answer: the order and how it is paid. */
	private Map<String, String> order;
	/**
	 * Counts retries after "-1": with a limit of 3, answers 1 to 3 each send init again and the
	 * fourth gives PEK0007, four requests in all.
	 */
	private int initRetry;
	/** While true, a query answer with QueryEndFlag "0" waits for the next poll. */
	private boolean polling;
	private boolean finished;

	public PayinPresenterImpl(PayinView view, PayinService service, Map<String, Object> params, BrinetecPluginPayCallBack callBack) {
		this.view = view;
		this.service = service;
		this.params = params;
		this.callBack = callBack;
		// When it succeeds, readParams has also run PluginConfig.init, so the environment is set
		// before the loads below.
		PluginError error = readParams();
		if (error != null) {
			// No request is sent: the merchant learns of bad params at once, with no notify
			// string.
			onPaymentError(null, error.getCode(), error.getMessage(), null);
			return;
		}
		Context context = AppContext.getContext();
		try {
			PluginConfig.initFileNames();
			PluginConfig.loadConfig(context);
			PluginConfig.loadDomainIndex(context);
			PluginConfig.loadKeys(context);
		} catch (Exception e) {
			// Any failure while setting file names or loading the config, domain index or keys
			// ends the payment as PEK0009 before init.
			onPaymentError(null, PluginError.PEK0009.getCode(), PluginError.PEK0009.getMessage(), e);
			return;
		}
		view.showMessage("brinetec_tip_loading");
		init();
	}

	/** upPay.Req (JSON with MerchOrderId), Environment "00"-"03", and for "02" dev_ip and dev_port; null when all is well. */
	private PluginError readParams() {
		if (params == null) {
			return PluginError.PEK0021;
		}
		upPayReq = param("upPay.Req");
		String environment = param("Environment");
		if (StringUtils.isEmpty(upPayReq)) {
			return PluginError.PEK0022;
		}
		if (StringUtils.isEmpty(environment)) {
			return PluginError.PEK0023;
		}
		// Values go through toString, so an Integer 2 becomes "2" and fails here with PEK0024, as
		// does "04".
		if (!environment.matches("0[0-3]")) {
			return PluginError.PEK0024;
		}
		String devIp = param("dev_ip");
		String devPort = param("dev_port");
		if ("02".equals(environment) && StringUtils.isEmpty(devIp)) {
			return PluginError.PEK0025;
		}
		if ("02".equals(environment) && StringUtils.isEmpty(devPort)) {
			return PluginError.PEK0026;
		}
		try {
			// Text that is not a JSON object gives PEK0027; a JSON object without MerchOrderId
			// gives an empty string, and so PEK0028 below.
			merchOrderId = new JSONObject(upPayReq).optString("MerchOrderId");
		} catch (Exception e) {
			return PluginError.PEK0027;
		}
		if (StringUtils.isEmpty(merchOrderId)) {
			return PluginError.PEK0028;
		}
		PluginConfig.init(environment, devIp, devPort);
		return null;
	}

	private String param(String name) {
		Object value = params.get(name);
		return value == null ? null : value.toString();
	}

	private void init() {
		service.initPlugin(upPayReq, merchOrderId, new ServiceCallback() {
			@Override
			public void onSuccess(Map<String, String> data) {
				view.dismissDialog(PayinView.DIALOG_TIP_ID);
				order = data;
				// KeyPayFlag is checked first, so a password-free order gets the captcha dialog
				// whatever its AccType.
				if ("2".equals(data.get("KeyPayFlag"))) {
					view.showCaptchaDialog(data);
				} else if ("02".equals(data.get("AccType"))) {
					view.showKeypadDialog(data);
				} else {
					view.showPinDialog(data);
				}
			}

			@Override
			public void onFailure(String code, String msg, Exception e) {
				// Only "-1" is retried; any other code reaches the merchant unchanged, with its
				// message.
				if ("-1".equals(code) && initRetry++ < MAX_INIT_RETRY) {
					init();
				} else if ("-1".equals(code)) {
					onPaymentError(null, PluginError.PEK0007.getCode(), PluginError.PEK0007.getMessage(), e);
				} else {
					onPaymentError(null, code, msg, e);
				}
			}
		});
	}

	@Override
	public void submitPin(String orderId, String pinBlockResult, String smsCode) {
		view.setButtonsEnabled(false);
		view.showMessage("brinetec_tip_paying");
		// order is the init answer, so this must only be called after init succeeded and a popup
		// is open.
		service.submitPayment(order, null, order.get("AccType"), pinBlockResult, smsCode, new ServiceCallback() {
			@Override
			public void onSuccess(Map<String, String> result) {
				// Example: QueryTime 5 and WaitTime 30 poll every 5 s, 6 times; WaitTime 3 still
				// gives one query, since 3/5 is 0 and the count is at least 1.
				if ("1".equals(result.get("OrderType")) && "06".equals(result.get("Status"))) {
					int every = Integer.parseInt(result.get("QueryTime"));
					poll(every, Math.max(1, Integer.parseInt(result.get("WaitTime")) / every));
					return;
				}
				// The loading tip stays up while polling and is closed here for every other
				// answer.
				view.dismissDialog(PayinView.DIALOG_TIP_ID);
				if ("1".equals(result.get("RePay"))) {
					view.showRetryTip(1, result.get("respDesc"));
					return;
				}
				finish(result.get("result"), null, null);
			}

			@Override
			public void onFailure(String code, String msg, Exception e) {
				if (PluginError.PEK0012.getCode().equals(code)) {
					// The pay may have reached the platform without its answer coming back: ask for the order.
					query();
				} else {
					onPaymentError(null, code, msg, e);
				}
			}
		});
	}

	/** Queries every `every` seconds, `times` times, until an answer ends the wait. */
	private void poll(final int every, final int times) {
		polling = true;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// An answer that ended the wait, or the merchant's callback, stops the chain
				// before any query is sent.
				if (finished || !polling) {
					return;
				}
				// With times 3, the first two runs query while polling is still true and schedule
				// the next run; the third sets polling false first, so its answer is acted on even
				// with QueryEndFlag "0".
				polling = times > 1;
				query();
				if (polling) {
					poll(every, times - 1);
				}
			}
		}, every * 1000L);
	}

	private void query() {
		service.queryOrder(merchOrderId, QUERY_TRADE_ID, null, new ServiceCallback() {
			@Override
			public void onSuccess(Map<String, String> result) {
				// A "0" answer only waits while a later poll is due; when no poll is due it is
				// acted on like any other.
				if (finished || ("0".equals(result.get("QueryEndFlag")) && polling)) {
					return;
				}
				polling = false;
				view.dismissDialog(PayinView.DIALOG_TIP_ID);
				String action = result.get("Action");
				if ("1".equals(action)) {
					view.showRetryTip(1, result.get("ActionTip"));
				} else if ("2".equals(action)) {
					view.showOrderQueryDialog(result);
				} else if ("4".equals(action)) {
					// Action "4" still hands the NotifyString to the merchant, with PEK0017 as the
					// error.
					onPaymentError(result.get("NotifyString"), PluginError.PEK0017.getCode(), PluginError.PEK0017.getMessage(), null);
				} else {
					finish(result.get("NotifyString"), null, null);
				}
			}

			@Override
			public void onFailure(String code, String msg, Exception e) {
				onPaymentError(null, code, msg, e);
			}
		});
	}

	@Override
	public void requestSmsCode(ServiceCallback callback) {
		service.requestSmsCode(callback);
	}

	@Override
	public void retryQuery() {
		query();
	}

	@Override
	public void cancelPayment() {
		service.cancelRequest();
	}

	@Override
	public void onPaymentError(String notifyString, String code, String msg, Exception e) {
		// W101 means the user left: the platform session is closed first, and a message is filled
		// in if none came.
		if (PluginError.W101.getCode().equals(code)) {
			cancelPayment();
			if (msg == null) {
				msg = PluginError.W101.getMessage();
			}
		}
		Logger.error(code + " " + msg + (e == null ? "" : "\n" + AppStateUtils.getStackTrace(e)));
		finish(notifyString, code, msg);
	}

	/** The merchant's callback, once; every popup and dialog closes first. */
	private void finish(String result, String errCode, String errMsg) {
		if (finished) {
			return;
		}
		finished = true;
		polling = false;
		view.dismissAllDialogs();
		view.dismissDialog(PayinView.DIALOG_TIP_ID);
		callBack.callBack(result, errCode, errMsg);
	}
}
