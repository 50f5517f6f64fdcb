/*
 * Builds a fresh form on each getRequestInfo call, trade id before order id; a field whose setter
 * was not called goes as a null value. Nothing is applied in the constructor, so the caller
 * applies the fields after both setters.
 */
package com.brinetec.android.plugin.http.request;

import com.brinetec.android.plugin.http.base.RequestBuilder;
import com.brinetec.android.plugin.pub.Constant;
import com.brinetec.android.plugin.pub.PluginConfig;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 订单查询: the transaction type (tradeId) and the merchant's order id. The answer tells QueryEndFlag, Action,
 * ActionTip and the NotifyString for the merchant.
 */
public class OrderQueryRequest extends RequestBuilder {
	private String orderId;
	private String tradeId;

	public OrderQueryRequest() {
		super(PluginConfig.getPasswordUrl());
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setTradeId(String tradeId) {
		this.tradeId = tradeId;
	}

	@Override
	public Map<String, String> getRequestInfo() {
		// A new map each call, so changing a setter and calling again gives the new values.
		Map<String, String> info = new LinkedHashMap<String, String>();
		info.put(Constant.COMM_TRADE_ID, tradeId);
		info.put(Constant.COMM_MERCH_ORDER_ID, orderId);
		return info;
	}
}
