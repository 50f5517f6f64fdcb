/*
 * Builds the init form only when getRequestInfo runs, reading the setters' values, PluginConfig
 * and PluginSession at that moment. The fields go in this order: dispatcher ids, the order request
 * as UTF-8 base64, the order id, device fields, channel and version constants, both key indexes,
 * the encrypted session key and the domain index. setOrderInfo must come first, because a null
 * orderInfo throws in getBytes.
 */
package com.brinetec.android.plugin.http.request;

import android.content.Context;

import com.brinetec.android.plugin.crypto.Base64;
import com.brinetec.android.plugin.crypto.RSA;
import com.brinetec.android.plugin.http.base.RequestBuilder;
import com.brinetec.android.plugin.pub.Constant;
import com.brinetec.android.plugin.pub.PluginConfig;
import com.brinetec.android.plugin.pub.PluginSession;
import com.brinetec.android.plugin.util.AppStateUtils;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 插件初始化: the merchant's order request, the device, the plug-in's version and key indexes, and the session's
 * 3DES key encrypted with CommPKey. The answer is the order's `package`, or a key update with ReSend "1".
 */
public class PayInitRequest extends RequestBuilder {
	private String orderInfo;
	private String orderId;
	private Context context;

	public PayInitRequest() {
		super(PluginConfig.getPasswordUrl());
	}

	/** The merchant's order request (upPay.Req), sent base64 as OrderInfo. */
	public void setOrderInfo(String orderInfo) {
		this.orderInfo = orderInfo;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public Map<String, String> getRequestInfo() {
		Map<String, String> info = new LinkedHashMap<String, String>();
		info.put(Constant.COMM_TRADE_ID, "pluginInitDispatcher");
		info.put(Constant.COMM_TRADE_CODE, "pluginInitDispatcher");
		info.put("OrderInfo", Base64.encodeLines(orderInfo.getBytes(StandardCharsets.UTF_8)));
		info.put(Constant.COMM_MERCH_ORDER_ID, orderId);
		// The device map from the set context joins here, so its keys sit between the order id and
		// the channel.
		info.putAll(AppStateUtils.getDeviceInfo(context));
		info.put(Constant.COMM_CHANNEL, Constant.PLUGIN_CHANNEL);
		info.put(Constant.COMM_APP_VER, Constant.PLUGIN_APP_VER);
		info.put(Constant.COMM_COMM_P_KEY_INDEX, PluginConfig.getKeyValue(Constant.COMM_COMM_P_KEY_INDEX));
		info.put(Constant.COMM_PIN_P_KEY_INDEX, PluginConfig.getKeyValue(Constant.COMM_PIN_P_KEY_INDEX));
		// Encrypts whatever data key PluginSession holds at this call under the stored CommPKey,
		// so the platform gets the key the session is using.
		info.put(Constant.COMM_COMM_DES_KEY, RSA.encryptForConfigLines(PluginSession.getDataKey(),
				PluginConfig.getKeyValue(Constant.COMM_COMM_P_KEY)));
		info.put(Constant.COMM_DOMAIN_INDEX, String.valueOf(PluginConfig.getDomainIndex()));
		return info;
	}
}
