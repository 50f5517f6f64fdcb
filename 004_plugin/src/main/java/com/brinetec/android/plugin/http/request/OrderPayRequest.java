/*
 * Keeps the pay form in one insertion-ordered map that starts with the pluginPay trade id; each
 * setter adds or overwrites keys, and getRequestInfo returns that map itself.
 */
package com.brinetec.android.plugin.http.request;

import com.brinetec.android.plugin.http.base.RequestBuilder;
import com.brinetec.android.plugin.pub.Constant;
import com.brinetec.android.plugin.pub.PluginConfig;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 订单支付: the pay type, the encrypted PIN or card block (PayData), the device, and with SMS verification the
 * mobile number and code. Unset fields go as bare names.
 */
public class OrderPayRequest extends RequestBuilder {
	private final Map<String, String> info = new LinkedHashMap<String, String>();

	public OrderPayRequest() {
		super(PluginConfig.getPasswordUrl());
		info.put(Constant.COMM_TRADE_ID, "pluginPay");
	}

	public void setPayType(String payType) {
		info.put("PayType", payType);
	}

	public void setPayData(String payData) {
		info.put("PayData", payData);
	}

	public void setDeviceInfo(Map<String, String> deviceInfo) {
		// Device keys merge into the same map, so one equal to an earlier key overwrites it in
		// place.
		info.putAll(deviceInfo);
	}

	public void setMobile(String mobile) {
		info.put("Mobile", mobile);
	}

	public void setSmsCode(String smsCode) {
		info.put("SmsCode", smsCode);
	}

	@Override
	public Map<String, String> getRequestInfo() {
		// The live map: setters called after this still change what a later apply reads.
		return info;
	}
}
