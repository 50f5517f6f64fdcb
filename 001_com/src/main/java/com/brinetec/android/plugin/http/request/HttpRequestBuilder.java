/*
 * Builds a POST to the comm URL whose only form field is tradeId=smsCode; the Http is complete
 * once the constructor returns, so HttpTask can send it as it is.
 */
package com.brinetec.android.plugin.http.request;

import com.brinetec.android.plugin.http.comm.Http;
import com.brinetec.android.plugin.http.itf.IHttpEntity;
import com.brinetec.android.plugin.pub.PluginUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 获取短信验证码: asks the platform to send the SMS code of the order whose session cookies the
 * caller sets. The reply is {"status":"y","countDownTime":"60"}, or info and errCode.
 */
public class HttpRequestBuilder implements IHttpEntity {
	private Http http = new Http();

	public HttpRequestBuilder() {
		http.setUrl(PluginUtil.getCommUrl());
		http.setType(Http.TYPE_POST);
		// Both timeouts are fixed here, while PayRequest takes its read timeout from PluginData.
		http.setConnectTimeout(10);
		http.setSoTimeout(60);

		List params = new ArrayList();
		params.add(new BasicNameValuePair("tradeId", "smsCode"));
		http.setHttpParams(params);
	}

	@Override
	public Http getHttp() {
		return http;
	}
}
