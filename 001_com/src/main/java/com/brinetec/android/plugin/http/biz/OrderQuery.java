package com.brinetec.android.plugin.http.biz;

import com.brinetec.android.plugin.crypto.Base64;
import com.brinetec.android.plugin.http.comm.Http;
import com.brinetec.android.plugin.http.itf.IHttpEntity;
import com.brinetec.android.plugin.pub.PluginData;
import com.brinetec.android.plugin.pub.PluginUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 查询已下单订单状态
 */
public class OrderQuery implements IHttpEntity {
	private Http http = new Http();
	private String upPayReq;
	private String merchOrderId;
	
	/**
	 * The constructor attaches no request parameters to http; getHttpParams() builds them each
	 * time it is called.
	 */
	public OrderQuery() {
		http.setUrl(PluginUtil.getCommUrl());
		http.setType(Http.TYPE_POST);
		
		// 设置网络超时信息
		http.setConnectTimeout(10);
		
		http.setSoTimeout(PluginData.getTradeOutTime());
	}

	/**
	 * 获得http参数
	 */
	public List getHttpParams() {
		// setUpPayReq must be called first, since a null upPayReq throws NullPointerException at
		// getBytes. An unset merchOrderId is still added, as a pair with a null value.
		List httpParams = new ArrayList();
		
		// On an encoding failure, the returned list holds only the pairs added before it.
		try {
			// 交易ID
			BasicNameValuePair httpParam = new BasicNameValuePair("tradeId", "crashQueryOrder");
			httpParams.add(httpParam);

			// 订单号
			httpParam = new BasicNameValuePair("MerchOrderId", this.merchOrderId);
			httpParams.add(httpParam);

			// 下单的订单信息
			String orderInfo = Base64.encodeLines(this.upPayReq.getBytes("utf-8"));
			httpParam = new BasicNameValuePair("OrderInfo", orderInfo);
			httpParams.add(httpParam);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return httpParams;
	}

	@Override
	public Http getHttp() {
		return http;
	}

	public void setUpPayReq(String upPayReq) {
		this.upPayReq = upPayReq;
	}
	
	public void setMerchOrderId(String merchOrderId) {
		this.merchOrderId = merchOrderId;
	}
}
