package com.brinetec.android.plugin.http.biz;

import com.brinetec.android.plugin.http.comm.Http;
import com.brinetec.android.plugin.http.itf.IHttpCallBack;
import com.brinetec.android.plugin.http.itf.IHttpEntity;
import com.brinetec.android.plugin.pub.PluginData;
import com.brinetec.android.plugin.pub.PluginUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 退出会话
 */
public class ExitSession implements IHttpCallBack, IHttpEntity {
	/**
	 * The request parameters are attached here, so getHttp() is ready to send straight after
	 * construction.
	 */
	private Http http = new Http();
	
	public ExitSession() {
		http.setUrl(PluginUtil.getCommUrl());
		http.setType(Http.TYPE_POST);

		// 设置网络超时信息
		http.setConnectTimeout(10);
		http.setHttpParams(getHttpParams());
		
		http.setSoTimeout(PluginData.getTradeOutTime());
	}

	/**
	 * 获得参数
	 */
	private List getHttpParams() {
		List params = new ArrayList();
		
		// 交易ID
		BasicNameValuePair param = new BasicNameValuePair("tradeId", "exitSession");
		params.add(param);
		
		return params;
	}
	
	public Http getHttp() {
		return http;
	}


	@Override
	public void success(String data) {
		
	}

	@Override
	public void fail(Exception e) {
		
	}
}
