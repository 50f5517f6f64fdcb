package com.brinetec.android.plugin.http.request;

import com.brinetec.android.plugin.http.comm.Http;
import com.brinetec.android.plugin.http.itf.IHttpEntity;
import com.brinetec.android.plugin.pub.PluginData;
import com.brinetec.android.plugin.pub.PluginUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单支付, under the platform's names (those of 002's pay request): the order id of the init reply
 * (payData), the PIN or card block (extraData), the device description, and with SMS verification
 * the mobile number (sessionKey) and the SMS code (keyData). Unset fields are left out.
 */
public class PayRequest implements IHttpEntity {
	private Http http = new Http();
	private String payData;
	private String extraData;
	private String deviceInfo;
	private String sessionKey;
	private String keyData;

	public PayRequest() {
		http.setUrl(PluginUtil.getCommUrl());
		http.setType(Http.TYPE_POST);
		http.setConnectTimeout(10);

		JSONObject jsonConfig = PluginData.getJsonConfig();
		int nTradeOutTime = 60;
		if (jsonConfig.has("ClientTradeOutTime")) {
			try {
				nTradeOutTime = Integer.parseInt(jsonConfig.getString("ClientTradeOutTime"));
			} catch (JSONException e) {}
		}
		http.setSoTimeout(nTradeOutTime);
	}

	public List getHttpParams() {
		List httpParams = new ArrayList();
		httpParams.add(new BasicNameValuePair("tradeId", "pluginPay"));
		add(httpParams, "OrderId", payData);
		add(httpParams, "PayData", extraData);
		add(httpParams, "DeviceInfo", deviceInfo);
		add(httpParams, "Mobile", sessionKey);
		add(httpParams, "SmsCode", keyData);
		return httpParams;
	}

	private static void add(List httpParams, String name, String value) {
		if (value != null) {
			httpParams.add(new BasicNameValuePair(name, value));
		}
	}

	@Override
	public Http getHttp() {
		return http;
	}

	public void setPayData(String payData) {
		this.payData = payData;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public void setKeyData(String keyData) {
		this.keyData = keyData;
	}
}
