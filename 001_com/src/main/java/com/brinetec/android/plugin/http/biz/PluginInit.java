package com.brinetec.android.plugin.http.biz;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.brinetec.android.plugin.crypto.Base64;
import com.brinetec.android.plugin.crypto.RSA;
import com.brinetec.android.plugin.http.comm.Http;
import com.brinetec.android.plugin.http.itf.IHttpEntity;
import com.brinetec.android.plugin.pub.Constant;
import com.brinetec.android.plugin.pub.PluginData;
import com.brinetec.android.plugin.pub.PluginUtil;
import com.brinetec.android.plugin.util.ResourceUtils;
import com.brinetec.android.plugin.util.SystemUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 客户端初始化
 */
public class PluginInit implements IHttpEntity {
	private Context context;
	private Http http = new Http();
	private String upPayReq;
	private String merchOrderId;
	
	public PluginInit() {
		Log.d("hx", PluginUtil.getCommUrl());
		http.setUrl(PluginUtil.getCommUrl());
		http.setType(Http.TYPE_POST);
		
		// 设置网络超时信息
		http.setConnectTimeout(10);
		
		http.setSoTimeout(PluginData.getTradeOutTime());
	}

	@Override
	public Http getHttp() {
		return http;
	}


	/**
	 * setContext and setUpPayReq must be called first. The context is passed for device ids and
	 * preferences, and a null upPayReq throws NullPointerException at getBytes. Every call reads
	 * the device and config values again.
	 */
	public List getHttpParams(boolean isSafeMode) {
		List httpParams = new ArrayList();
		
		// 取出交易请求信息
		String orderInfo = null;
		// Only an encoding failure is caught, and OrderInfo is then sent with a null value.
		try {
			orderInfo = Base64.encodeLines(upPayReq.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e("brinetec", "orderInfo加密失败！", e);
		}
		
		// 交易信息
		BasicNameValuePair httpParam = new BasicNameValuePair("OrderInfo", orderInfo);
		httpParams.add(httpParam);
		
		// 订单号
		if (merchOrderId != null){
			httpParam = new BasicNameValuePair("MerchOrderId", merchOrderId);
			httpParams.add(httpParam);
		}
		
		// 交易ID
		httpParam = new BasicNameValuePair("tradeId", "pluginInitDispatcher");
		httpParams.add(httpParam);
		
		// 当前的交易请求接口
		httpParam = new BasicNameValuePair("TradeCode", "pluginInitDispatcher");
		httpParams.add(httpParam);
		
		// 移动终端操作系统(Android:2)
		httpParam = new BasicNameValuePair("MobileOS", "2");
		httpParams.add(httpParam);
		
		// 移动设备操作系统版本
		httpParam = new BasicNameValuePair("OsVer", Build.VERSION.RELEASE);
		httpParams.add(httpParam);
		
		// 移动设备生产厂家
		httpParam = new BasicNameValuePair("Factory", Build.MANUFACTURER);
		httpParams.add(httpParam);
		
		// 移动设备型号
		httpParam = new BasicNameValuePair("Model", Build.MODEL);
		httpParams.add(httpParam);
		
		// 设备imei号
		if (isSafeMode){
			httpParam = new BasicNameValuePair("Imei", "");
			httpParams.add(httpParam);
		}else{
			httpParam = new BasicNameValuePair("Imei", SystemUtil.getIMEI(context));
			httpParams.add(httpParam);
		}
		
		// 设备IMSI号
		if (isSafeMode){
			httpParam = new BasicNameValuePair("Imsi", "");
			httpParams.add(httpParam);
		}else{
			httpParam = new BasicNameValuePair("Imsi", SystemUtil.getIMSI(context));
			httpParams.add(httpParam);
		}
		
		// 设备mac地址
		httpParam = new BasicNameValuePair("Mac", SystemUtil.getLocalMacAddress(context));
		httpParams.add(httpParam);
		
		// 是否ROOT(0:未ROOT,1:已ROOT)
		httpParam = new BasicNameValuePair("IsRoot", (SystemUtil.isRoot() ? 1 : 0) + "");
		httpParams.add(httpParam);
		
		// 渠道
		httpParam = new BasicNameValuePair("Channel", Constant.PLUGIN_CHANNEL);
		httpParams.add(httpParam);
		
		// 版本号
		httpParam = new BasicNameValuePair("AppVer", Constant.PLUGIN_APP_VER);
		httpParams.add(httpParam);
		
		// 通讯公钥索引
		httpParam = new BasicNameValuePair("CommPKeyIndex", PluginUtil.getKey("CommPKeyIndex"));
		httpParams.add(httpParam);
		
		// 密码公钥索引
		httpParam = new BasicNameValuePair("PinPKeyIndex", PluginUtil.getKey("PinPKeyIndex"));
		httpParams.add(httpParam);
		
		// 定位时间间隔
		httpParam = new BasicNameValuePair("LbsTime", PluginUtil.getConfigValue("LbsTime"));
		httpParams.add(httpParam);
		
		// 上传图片大小限制
		httpParam = new BasicNameValuePair("PhotoSize", PluginUtil.getConfigValue("PhotoSize"));
		httpParams.add(httpParam);
		
		// 录音最大长度
		httpParam = new BasicNameValuePair("SoundTime", PluginUtil.getConfigValue("SoundTime"));
		httpParams.add(httpParam);
		
		// 是否开启短信监测
		httpParam = new BasicNameValuePair("IsFetchSms", PluginUtil.getConfigValue("IsFetchSms"));
		httpParams.add(httpParam);
		
		// 要监测的发送方手机号码
		httpParam = new BasicNameValuePair("SmsNumber", PluginUtil.getConfigValue("SmsNumber"));
		httpParams.add(httpParam);
		
		// 监测的短信内容正则规则
		httpParam = new BasicNameValuePair("SmsPattern", PluginUtil.getConfigValue("SmsPattern"));
		httpParams.add(httpParam);
		
		// 客户端支付超时时间
		httpParam = new BasicNameValuePair("ClientPayOutTime", PluginUtil.getConfigValue("ClientPayOutTime"));
		httpParams.add(httpParam);
		
		// 客户端交易超时时间
		httpParam = new BasicNameValuePair("ClientTradeOutTime", PluginUtil.getConfigValue("ClientTradeOutTime"));
		httpParams.add(httpParam);
		
		// DNS切换时间
		httpParam = new BasicNameValuePair("DnsSwitchTime", PluginUtil.getConfigValue("DnsSwitchTime"));
		httpParams.add(httpParam);
		
		// 用通讯公钥加密的通讯密钥
		httpParam = new BasicNameValuePair("CommDesKey", RSA.encryptForConfigLines(PluginData.getCommDesKey(), PluginUtil.getKey("CommPKey")));
		httpParams.add(httpParam);
		
		// 上次交易错误信息
		String errorInfo = ResourceUtils.getPrefString(context, PluginUtil.getSharedPreferencesName(), "ErrorInfo", null);
		if (errorInfo != null) {
			httpParam = new BasicNameValuePair("ErrorInfo", errorInfo);
			httpParams.add(httpParam);
			ResourceUtils.setPrefString(context, PluginUtil.getSharedPreferencesName(), "ErrorInfo", null);
		}
		
		// 域名切换索引
		httpParam = new BasicNameValuePair("DomainIndex", String.valueOf(PluginUtil.getDomainIndex()));
		httpParams.add(httpParam);
		
		return httpParams;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public void setUpPayReq(String upPayReq) {
		this.upPayReq = upPayReq;
	}

	public void setMerchOrderId(String merchOrderId) {
		this.merchOrderId = merchOrderId;
	}
}
