/*
 * Handles each answer to an order query, whether the timer or the user sent it; it shares
 * queryEndFlag, queryTimedOut and queryFinished with the payment. An answer that says to keep
 * waiting returns at once and leaves the progress dialog and pollTask running. Every other answer
 * goes through stopQuery first, then reaches finish, asks the user, or ends with an error code.
 */
package com.brinetec.android.plugin;

import android.util.Log;
import android.view.View;

import com.brinetec.android.plugin.config.AppInfo;
import com.brinetec.android.plugin.http.itf.IHttpCallBack;
import com.brinetec.android.plugin.util.ResourceUtils;
import com.brinetec.android.plugin.view.ConfirmDialog;
import com.brinetec.android.plugin.view.ProgressDialog;

import org.json.JSONObject;

/**
 * 订单查询回调: OrderType "1" ends with the raw answer once QueryEndFlag is no longer "0" (or
 * the timer is done); otherwise NotifyString and Action decide: 1 retry prompt, 2 ask to query
 * again, 3 end with NotifyString, 4 end with 4006.
 */
final class OrderQueryCallback implements IHttpCallBack {

	final BrinetecPluginPayIn payIn;

	OrderQueryCallback(BrinetecPluginPayIn in) {

		this.payIn=in;

	}

	@Override
	public final void fail(Exception ex) {
		// Stops polling before abortPayment, so no later tick sends another query for the ended
		// payment.
		Log.e("brinetec", "订单查询通讯异常！", ex);
		this.stopQuery();
		this.payIn.abortPayment("4004", "订单查询通讯异常！", ex);
	}

	@Override
	public final void success(String response) {
		Log.d("brinetec", "查询订单通讯返回：" + response);
		try {
			JSONObject responseObj = new JSONObject(response);
			// queryEndFlag keeps the last QueryEndFlag seen.
			if (responseObj.has("QueryEndFlag")) {
				this.payIn.queryEndFlag = responseObj.getString("QueryEndFlag");
			}
			boolean orderType1 = responseObj.has("OrderType") && "1".equals(responseObj.getString("OrderType"));
			// Example: OrderType "1" with QueryEndFlag "0" before the timer's end is a wait. The
			// same answer after setQueryTimedOut, or one with QueryEndFlag "1", goes on to finish.
			if (orderType1 && "0".equals(this.payIn.queryEndFlag) && !this.payIn.queryTimedOut) {
				return;
			}
			// Whatever follows ends the polling: a result, an error or a question to the user.
			this.stopQuery();
			if (orderType1) {
				this.finish(response);
				return;
			}
			if (!responseObj.has("NotifyString")) {
				this.payIn.abortPayment("4005", "订单查询通讯数据有误！", null);
				return;
			}
			final String notifyStr = responseObj.getString("NotifyString");
			String action = responseObj.has("Action") ? responseObj.getString("Action") : "";
			if ("1".equals(action)) {
				this.payIn.showPayDialog(1, responseObj.getString("ActionTip"));
			} else if ("2".equals(action)) {
				this.payIn.confirmDialog = new ConfirmDialog(this.payIn.activity, false, 1, new ConfirmDialog.DialogClickListener() {
					@Override
					public void onDialogClick(View v) {
						payIn.confirmDialog.dismiss();
						// The ok button sends a new query under a new progress dialog, since
						// stopQuery closed the last one; any other button ends with the
						// NotifyString text.
						if (v.getId() == ResourceUtils.getId(payIn.activity, "brinetec_dia_ok")) {
							ProgressDialog.showDialog(payIn.activity, "查询中...", false);
							payIn.queryOrder();
						} else {
							finish(notifyStr);
						}
					}
				});
				this.payIn.confirmDialog.setMessage("是否继续查询");
				this.payIn.confirmDialog.setConfirmText("继续查询");
				this.payIn.confirmDialog.show();
			} else if ("3".equals(action)) {
				this.finish(notifyStr);
			} else if ("4".equals(action)) {
				responseObj.getString("respCode");
				responseObj.getString("respDesc");
				this.payIn.abortPayment("4006", "支付异常", null);
			}
		} catch (Exception ex) {
			this.stopQuery();
			this.payIn.abortPayment("4003", "订单查询响应解析异常！", ex);
		}
	}

	/**
	 * Called on every path that ends or pauses polling, including a parse failure, so an
	 * unreadable answer also stops the timer.
	 */
	private void stopQuery() {
		ProgressDialog.closeDialog();
		if (this.payIn.pollTask != null) {
			this.payIn.pollTask.cancel();
		}
	}

	/** The final answer: confirm, close the screens, hand it to the merchant. */
	private void finish(String result) {
		// A tick's query and the last one can both come back final: only the first one
		// reaches the merchant.
		if (this.payIn.queryFinished) {
			return;
		}
		this.payIn.queryFinished = true;
		this.payIn.sendConfirmRequest();
		this.payIn.dismissDialogs();
		// A null errCode and errMsg mark the result as a payment answer rather than an error.
		this.payIn.payCallBack.callBack(result, null, null);
		AppInfo.reset();
	}
}
