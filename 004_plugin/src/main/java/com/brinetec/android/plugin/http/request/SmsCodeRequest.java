/*
 * Sends no fields, only a request to the SMS url; the order it concerns is not in the form, so
 * only the session the request joins can identify it.
 */
package com.brinetec.android.plugin.http.request;

import com.brinetec.android.plugin.http.base.RequestBuilder;
import com.brinetec.android.plugin.pub.PluginConfig;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 获取短信验证码: asks the platform, at the SMS url, to send the code of the session's order. The answer is
 * {"status":"y","countDownTime":"60"}, or status, errCode and info.
 */
public class SmsCodeRequest extends RequestBuilder {

	public SmsCodeRequest() {
		super(PluginConfig.getSmsUrl());
	}

	@Override
	public Map<String, String> getRequestInfo() {
		return new LinkedHashMap<String, String>();
	}
}
