/*
 * Holds the fields of a payment and turns them into form parameters on demand. The Http it returns
 * gets only its URL, method and timeouts here, so a caller must pass getHttpParams() to the Http's
 * setHttpParams before sending, as RequestTest does for the other requests.
 */
package com.brinetec.android.plugin.net.request;

import com.brinetec.android.plugin.http.comm.Http;
import com.brinetec.android.plugin.http.itf.IHttpEntity;
import com.brinetec.android.plugin.pub.PluginData;
import com.brinetec.android.plugin.pub.PluginUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 订单支付: the order id of the init reply, the PIN or card block, the IMSI or the device
 * description, and with SMS verification the mobile number and code. Unset fields are left out.
 */
public class PayRequest implements IHttpEntity {
	private Http http = new Http();
	private String orderId;
	private String encryptedData;
	private String imsi;
	private String deviceInfo;
	private String mobile;
	private String smsCode;

	public PayRequest() {
		http.setUrl(PluginUtil.getCommUrl());
		http.setType(Http.TYPE_POST);
		http.setConnectTimeout(10);

		// Read from PluginData once, at construction, so a later change to the trade timeout does
		// not reach a request that already exists.
		http.setSoTimeout(PluginData.getTradeOutTime());
	}

	/**
	 * Builds a fresh list on each call, with tradeId first and the fields in a fixed order: with
	 * only orderId and encryptedData set it gives three pairs.
	 */
	public List getHttpParams() {
		List httpParams = new ArrayList();
		httpParams.add(new BasicNameValuePair("tradeId", "pluginPay"));
		add(httpParams, "OrderId", orderId);
		add(httpParams, "PayData", encryptedData);
		add(httpParams, "Imsi", imsi);
		add(httpParams, "DeviceInfo", deviceInfo);
		add(httpParams, "Mobile", mobile);
		add(httpParams, "SmsCode", smsCode);
		return httpParams;
	}

	private static void add(List httpParams, String name, String value) {
		// Only null is skipped; an empty string is still sent as an empty field.
		if (value != null) {
			httpParams.add(new BasicNameValuePair(name, value));
		}
	}

	@Override
	public Http getHttp() {
		return http;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setEncryptedData(String encryptedData) {
		this.encryptedData = encryptedData;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setSmsCode(String smsCode) {
		this.smsCode = smsCode;
	}
}
