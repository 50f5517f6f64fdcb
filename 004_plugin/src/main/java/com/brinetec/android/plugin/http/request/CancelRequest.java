/*
 * The exitSession form is complete once constructed, so a sender needs no setters; because the
 * request is its own callback, both outcomes end in the debug log.
 */
package com.brinetec.android.plugin.http.request;

import com.brinetec.android.plugin.http.base.RequestBuilder;
import com.brinetec.android.plugin.http.base.ResultCallBack;
import com.brinetec.android.plugin.pub.Constant;
import com.brinetec.android.plugin.pub.PluginConfig;
import com.brinetec.android.plugin.util.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 退出会话: ends the platform session. It is its own callback: nobody waits for the answer, which is only logged.
 */
public class CancelRequest extends RequestBuilder implements ResultCallBack {

	public CancelRequest() {
		super(PluginConfig.getPasswordUrl());
		// getRequestInfo reads no field of this class, so it already gives the full form here in
		// the constructor; applying it again would repeat the field.
		getSession().apply(getRequestInfo());
	}

	@Override
	public Map<String, String> getRequestInfo() {
		Map<String, String> info = new LinkedHashMap<String, String>();
		info.put(Constant.COMM_TRADE_ID, "exitSession");
		return info;
	}

	@Override
	public void onResponse(String response) {
		Logger.debug("CancelRequest:" + response);
	}

	@Override
	public void onException(Exception e) {
		Logger.debug("CancelRequest:" + e);
	}
}
