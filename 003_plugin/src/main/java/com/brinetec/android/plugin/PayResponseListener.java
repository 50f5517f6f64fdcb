/*
 * Handles the pay request's response. A null body aborts with 3001 and unparsable JSON aborts with
 * 3002. Otherwise optional fields choose the path: ClientVersion "2.0.1" finishes with the raw
 * response; OrderType "1" with Status "06" starts OrderQueryTimer polling; RePay "1" shows a retry
 * dialog; anything else finishes. On a transport failure it reports 3003 if the submit session has
 * a non-zero status code, and otherwise queries the order.
 */
package com.brinetec.android.plugin;

import android.util.Log;

import com.brinetec.android.plugin.config.AppInfo;
import com.brinetec.android.plugin.http.itf.IHttpCallBack;
import com.brinetec.android.plugin.view.ProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

final class PayResponseListener implements IHttpCallBack {
	
	final BrinetecPluginPayIn payIn;
	
	/**
	 * 确认支付状态回调
	 */
	PayResponseListener(BrinetecPluginPayIn in) {

		this.payIn=in;

	}

	@Override
	public final void success(String response) {

		if (response == null) {
			this.payIn.abortPayment("3001", "支付通讯响应异常！", null);
			return;
		}
		Log.d("brinetec", "订单支付返回：" + response);
		String status = null;
		try {
			JSONObject responseObj = new JSONObject(response);
			String clientVersion = "2.0.0";
	        if (responseObj.has("ClientVersion")) {
	            clientVersion = responseObj.getString("ClientVersion");
	        }			
			String rePay = " ";
			if (responseObj.has("RePay")) {
				rePay = responseObj.getString("RePay");
			}
			String orderType = "";
			if (responseObj.has("OrderType")) {
				orderType = responseObj.getString("OrderType");
			}
	        
			// Status is the only required field. If it is missing, the JSONException leads to
			// abort 3002.
			status = responseObj.getString("Status");
			String errMsg = "支付出错，请尝试重新支付！";
			if (responseObj.has("respDesc")) {
				errMsg = responseObj.getString("respDesc");
			}
			String waitTime = "20";
			if (responseObj.has("WaitTime")) {
				waitTime = responseObj.getString("WaitTime");
			}
			String queryTime = "10";
			if (responseObj.has("QueryTime")) {
				queryTime = responseObj.getString("QueryTime");
			}           
            //支付结果处理
			if ("2.0.1".equals(clientVersion)) {
				ProgressDialog.closeDialog();
				// Finishing order: exit request, close the input dialogs, callback with the raw
				// response, then reset the cached data.
				this.payIn.sendConfirmRequest();
				this.payIn.dismissDialogs();
				this.payIn.payCallBack.callBack(response, null, null);
				//清空插件缓存数据
				AppInfo.reset();
			} else if ("1".equals(orderType) && "06".equals(status)) {
				// WaitTime and QueryTime default to "20" and "10" and are passed as integers; for
				// example, WaitTime "30" becomes 30.
				this.payIn.pollTask = new OrderQueryTimer(this.payIn, Integer.valueOf(waitTime), Integer.valueOf(queryTime));
				this.payIn.pollTask.start();
			} else {
				ProgressDialog.closeDialog();
				// RePay defaults to " ", so a response without RePay never takes the retry path.
				// The dialog's mode 1 makes its cancel button abort with 2013.
				if ("1".equals(rePay)) {
					this.payIn.showPayDialog(1, errMsg);
				} else {
					this.payIn.sendConfirmRequest();
					this.payIn.dismissDialogs();
					this.payIn.payCallBack.callBack(response, null, null);
					//清空插件缓存数据
					AppInfo.reset();
				}
			}
		} catch (JSONException ex) {
			this.payIn.abortPayment("3002", "支付通讯响应解析异常！", ex);
		}
	}

	/**
	 * 确认支付状态通讯异常回调
	 */
	@Override
	public final void fail(Exception ex) {

		if (ex != null) {
			Log.e("brinetec", "确认支付通讯异常！", ex);
		} else {
			Log.e("brinetec", "确认支付通讯异常！");
		}
		// A non-zero status code ends with reportError and no exit request. Status code 0 leads to
		// an order query instead.
		if(this.payIn.submitSession.getStatusCode()!=0) {			
			this.payIn.reportError("3003", "支付通讯异常！");
			return;
		} 		
		//查询订单
		this.payIn.queryOrder();

	}

}
