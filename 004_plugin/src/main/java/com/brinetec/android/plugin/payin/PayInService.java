/*
 * Runs the network side of a payment plug-in: start-up, payment submission, SMS code requests,
 * order queries and cancelling. Each public method builds a request, copies request info and the
 * saved server info into the request's session, then hands it to an HttpTask with a ResultParser
 * and a response handler. Four of the handlers turn the JSON reply into a map for
 * ServiceCallback.onSuccess, or into an error code and message for onFailure. initPlugin keeps its
 * request's session, and the other four calls read server info and the session id from it, so
 * initPlugin has to complete first.
 */
package com.brinetec.android.plugin.payin;

import com.brinetec.android.plugin.AppContext;
import com.brinetec.android.plugin.http.base.ResultCallBack;
import com.brinetec.android.plugin.http.base.parser.ResultParser;
import com.brinetec.android.plugin.http.core.HttpTask;
import com.brinetec.android.plugin.http.core.SessionInfo;
import com.brinetec.android.plugin.http.request.CancelRequest;
import com.brinetec.android.plugin.http.request.OrderPayRequest;
import com.brinetec.android.plugin.http.request.OrderQueryRequest;
import com.brinetec.android.plugin.http.request.PayInitRequest;
import com.brinetec.android.plugin.http.request.SmsCodeRequest;
import com.brinetec.android.plugin.payin.PayinContract.PayinService;
import com.brinetec.android.plugin.payin.PayinContract.PayinService.ServiceCallback;
import com.brinetec.android.plugin.pub.PluginConfig;
import com.brinetec.android.plugin.pub.PluginError;
import com.brinetec.android.plugin.util.AppStateUtils;
import com.brinetec.android.plugin.util.Logger;
import com.brinetec.android.plugin.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one shared instance; clearInstance drops it, and the next getInstance builds a fresh one
 * whose session is unset until initPlugin runs again.
 */
public final class PayInService implements PayinService {

	private static PayInService instance = null;
	
	private PayInService(){}
	
	/**
	 * The first call creates the instance. Later calls return that same object until clearInstance
	 * sets the field back to null.
	 */
	public static PayInService getInstance() {
		if(instance == null){
			instance = new PayInService();
		}
		return instance;
	}
	
	public static void clearInstance(){
		PayInService.instance = null;
	}
	
	/**
	 * Set only by initPlugin. submitPayment, requestSmsCode, queryOrder and cancelRequest all read
	 * it, so initPlugin must run first or they fail on a null session.
	 */
	private SessionInfo session;
	
	@Override
	public void initPlugin(String orderInfo, String orderId,
			ServiceCallback serviceCallback) {
		PayInitRequest initReq = new PayInitRequest();
		initReq.setOrderInfo(orderInfo);
		initReq.setOrderId(orderId);
		initReq.setContext(AppContext.getContext());
		// The request info is applied before the session is stored, so the shared session already
		// holds it when later requests read its server info.
		initReq.getSession().apply(initReq.getRequestInfo());
		//留存商户号、订单号参数
		session = initReq.getSession();
		
		HttpTask initTask = new HttpTask();
		initTask.setCallBack(new PluginInitCallBack(serviceCallback));
		initTask.setRequest(initReq);
		initTask.setParser(new ResultParser());
		// The reply, or any exception, goes to PluginInitCallBack, which reports through the given
		// ServiceCallback.
		initTask.execute();
	}

	@Override
	public void submitPayment(Map<String, String> inputData, String serverIp,
			String payType, String payData, String smsCode,
			ServiceCallback serviceCallback) {
		OrderPayRequest orderPayReq = new OrderPayRequest();
		orderPayReq.setPayType(payType);
		// A null payData leaves the request's PayData unset.
		if(payData != null){
		    orderPayReq.setPayData(payData);
		}
		orderPayReq.setDeviceInfo(AppStateUtils.getDeviceInfo(AppContext.getContext()));
		// Mobile and SMS code are set only when inputData's SMSFlag is exactly "1". "0", any other
		// value or a missing key sends neither. inputData itself must not be null.
		if("1".equals(inputData.get("SMSFlag"))){
			orderPayReq.setMobile(inputData.get("Mobile"));
			orderPayReq.setSmsCode(smsCode);
		}
		orderPayReq.getSession().apply(orderPayReq.getRequestInfo());
		// Server info comes from the session kept by initPlugin, so this line needs initPlugin to
		// have run.
		orderPayReq.getSession().apply(session.getServerInfo());
		
		//修改cookie中的server为服务器地址
		if(!StringUtils.isEmpty(serverIp)){
			// For example, serverIp "host1" with session id "abc" gives the cookie
			// "PPI_location=host1;JSESSIONID=abc". An empty serverIp sets no cookie here.
			orderPayReq.getSession().setCookie("PPI_location=" + serverIp + ";JSESSIONID=" + session.getSessionId());
		}
		
		// 发起交易查询及支付
		HttpTask payTask = new HttpTask();
		payTask.setCallBack(new OrderPayCallBack(serviceCallback));
		payTask.setRequest(orderPayReq);
		payTask.setParser(new ResultParser());
		payTask.execute();
    }

	@Override
	public void requestSmsCode(ServiceCallback serviceCallback) {
		SmsCodeRequest smsCodeReq = new SmsCodeRequest();
		// Unlike the other requests, server info is applied before the request's own info here.
		smsCodeReq.getSession().apply(session.getServerInfo());
		smsCodeReq.getSession().apply(smsCodeReq.getRequestInfo());

		HttpTask smsGetTask = new HttpTask();
		smsGetTask.setCallBack(new SmsCodeCallBack(serviceCallback));
		smsGetTask.setRequest(smsCodeReq);
		smsGetTask.setParser(new ResultParser());
		smsGetTask.execute();
	}

	@Override
	public void queryOrder(String orderId, String tradeId, String serverIp,
			ServiceCallback serviceCallback) {
		// Builds the request from the order id and trade id. Its result is reported by
		// OrderQueryCallBack.
		OrderQueryRequest orderQryReq = new OrderQueryRequest();
		orderQryReq.setOrderId(orderId);
		orderQryReq.setTradeId(tradeId);
		orderQryReq.getSession().apply(orderQryReq.getRequestInfo());
		orderQryReq.getSession().apply(session.getServerInfo());
		//修改cookie中的server为服务器地址
		if(!StringUtils.isEmpty(serverIp)){
			// serverIp fills the PPI_location cookie slot the same way it does in
			// submitPayment.
			orderQryReq.getSession().setCookie("PPI_location=" + serverIp + ";JSESSIONID=" + session.getSessionId());
		}

		HttpTask queryTask = new HttpTask();
		queryTask.setCallBack(new OrderQueryCallBack(serviceCallback));
		queryTask.setRequest(orderQryReq);
		queryTask.setParser(new ResultParser());
		queryTask.execute();
	}

	@Override
	public void cancelRequest() {
		CancelRequest cancelRequest = new CancelRequest();
		cancelRequest.getSession().apply(session.getServerInfo());
		
		HttpTask cancelTask = new HttpTask();
		// The CancelRequest is its own response handler, so no ServiceCallback hears the outcome.
		// Its onResponse and onException receive it instead.
		cancelTask.setCallBack(cancelRequest);
		cancelTask.setRequest(cancelRequest);
		cancelTask.setParser(new ResultParser());
		cancelTask.execute();
	}
	
	/**
	 * 初始化插件回调
	 */
	private class PluginInitCallBack implements ResultCallBack{
		private ServiceCallback callback;
		
		PluginInitCallBack(ServiceCallback callback){
			this.callback = callback;
		}
		
		@Override
		public void onResponse(String response){
			Logger.debug("PluginInitCallBack:"+response);
			try{
				// The do/while(false) runs once. Each failed check reports and breaks, which skips
				// the later steps and the success map.
				do{
					// Runs before any checks, so the host that answered is kept even when the
					// response is empty or bad.
					PluginConfig.saveDomainIndex(AppContext.getContext());
					
					//返回值为空
					if(StringUtils.isEmpty(response)){
						callback.onFailure(PluginError.PEK0001.getCode(), PluginError.PEK0001.getMessage(), null);
						break;
					}
					
					//返回的不是JSON格式
					JSONObject responseJson ;
					try{
						responseJson = new JSONObject(response);
					}catch(Exception e){
						callback.onFailure(PluginError.PEK0002.getCode(), PluginError.PEK0002.getMessage(), e);
						break;
					}
					
					//服务器请求出错
					if(responseJson.has("errCode")){
						if(responseJson.has("info")){
							try{
								callback.onFailure(
									responseJson.getString("errCode"), 
									responseJson.getString("info"), null);
							}catch(JSONException e){
								callback.onFailure(PluginError.PEK0003.getCode(), PluginError.PEK0003.getMessage(), e);
							}
						}else{
							callback.onFailure(PluginError.PEK0003.getCode(), PluginError.PEK0003.getMessage(), null);
						}
						break;
					}

					JSONObject json;
					//返回的JSON中没有package项
					try{
						// "package" must hold a JSON object. If it is missing or of another type,
						// PEK0004 is reported.
						json = responseJson.getJSONObject("package");
					}catch(Exception e){
						callback.onFailure(PluginError.PEK0004.getCode(), PluginError.PEK0004.getMessage(), e);
						break;
					}
					try{
						// Config is saved before keys, and both are saved before the ReSend and
						// retCode checks. They are therefore stored even when this reply then
						// reports a failure.
						PluginConfig.saveConfig(AppContext.getContext(), json);
					}catch(Exception e){
						callback.onFailure(PluginError.PEK0005.getCode(), PluginError.PEK0005.getMessage(), e);
						break;
					}
					try{
						PluginConfig.saveKeys(json, AppContext.getContext());
					}catch(Exception e){
						callback.onFailure(PluginError.PEK0006.getCode(), PluginError.PEK0006.getMessage(), e);
						break;
					}
					
					//服务器返回ReSend为1时
					if(json.has("ReSend") && "1".equals(json.get("ReSend"))){
						callback.onFailure("-1", null, null);
						break;
					}

					//服务器返回失败
					if(json.has("retCode") && !"0000".equals(json.get("retCode"))){
						callback.onFailure(json.getString("retCode"), json.getString("retMsg"), null);
						break;
					}
					
					//正常返回
					Map resultData = new HashMap();
					resultData.put("KeyPayFlag", json.has("KeyPayFlag")?json.getString("KeyPayFlag"):"1");
					resultData.put("SystemTimeStamp", json.has("SystemTimeStamp")?json.getString("SystemTimeStamp"):"null");
					resultData.put("Amount", json.has("Amount")?json.getString("Amount"):"");
					resultData.put("BankName", json.has("BankName")?json.getString("BankName"):"");
					resultData.put("BankAcc4", json.has("BankAcc4")?json.getString("BankAcc4"):"");
					resultData.put("BankId", json.has("BankId")?json.getString("BankId"):"");
					resultData.put("IconUrl", json.has("IconUrl")?json.getString("IconUrl"):"");
					resultData.put("IconExt", json.has("IconExt")?json.getString("IconExt"):"");
					resultData.put("SMSFlag", json.has("SMSFlag")?json.getString("SMSFlag"):"");
					resultData.put("MobileNo4", json.has("MobileNo4")?json.getString("MobileNo4"):"");
					resultData.put("Mobile", json.has("Mobile")?json.getString("Mobile"):"");
					resultData.put("SMSSendFlag", json.has("SMSSendFlag")?json.getString("SMSSendFlag"):"");
					resultData.put("CountDownTime", json.has("CountDownTime")?json.getString("CountDownTime"):"");
					resultData.put("OrderType", json.has("OrderType")?json.getString("OrderType"):"0");
					resultData.put("TipMessage", json.has("TipMessage")?json.getString("TipMessage"):"");
					resultData.put("BtnTitle", json.has("BtnTitle")?json.getString("BtnTitle"):"支付");
					resultData.put("ClientVersion", json.has("ClientVersion")?json.getString("ClientVersion"):"2.0.0");
					resultData.put("OrderId", json.has("OrderId")?json.getString("OrderId"):"");
					resultData.put("AccType", json.has("AccType")?json.getString("AccType"):"");
					callback.onSuccess(resultData);
				}while(false);
			}catch(Exception e){
				Logger.error(AppStateUtils.getStackTrace(e));
				callback.onFailure(PluginError.PEK0002.getCode(), PluginError.PEK0002.getMessage(), e);
			}
		}
		
		@Override
		public void onException(Exception e){
			Logger.debug("PluginInitCallBack:" + AppStateUtils.getStackTrace(e));
			// With a real exception and no answer at all (status 0), "-1" asks for another try while
			// switchDomain finds another host; without one it is PEK0007. Any other case, including a
			// null exception, gives PEK0008.
			if(e != null && PayInService.this.session.getRetryCount() == 0){
				if(!(PluginConfig.switchDomain())){
					callback.onFailure(PluginError.PEK0007.getCode(), PluginError.PEK0007.getMessage(), e);
				}else{
					callback.onFailure("-1", null, null);
				}
			}else{
			    callback.onFailure(PluginError.PEK0008.getCode(), PluginError.PEK0008.getMessage(), e);
			}
		}
	}

	/**
	 * 订单支付回调
	 */
	private class OrderPayCallBack implements ResultCallBack{
		private ServiceCallback callback;
		
		OrderPayCallBack(ServiceCallback callback){
			this.callback = callback;
		}
		
		@Override
		public void onResponse(String response) {
			Logger.debug("OrderPayCallBack:" + response);
			if(StringUtils.isEmpty(response)){
				callback.onFailure(PluginError.PEK0010.getCode(), PluginError.PEK0010.getMessage(), null);
				return;
			}
			// The raw reply is kept under "result" so the caller gets the full text as well as the
			// picked fields. The map is handed on only if parsing succeeds.
			Map resultData = new HashMap();
			resultData.put("result", response);
			
			try{
				// A reply that is not a JSON object, or a field that getString cannot read, is
				// reported as PEK0011.
				JSONObject json = new JSONObject(response);
				// 增加clientVersion
				resultData.put("ClientVersion", json.has("ClientVersion")?json.getString("ClientVersion"):"2.0.0");
				resultData.put("RePay", json.has("RePay")?json.getString("RePay"):"");
				resultData.put("OrderType", json.has("OrderType")?json.getString("OrderType"):"");
				resultData.put("Status", json.has("Status")?json.getString("Status"):"");
				// Defaults apply when fields are absent: a Chinese retry message for respDesc,
				// "20" for WaitTime and "10" for QueryTime, all as strings.
				resultData.put("respDesc", json.has("respDesc")?json.getString("respDesc"):"支付出错，请尝试重新支付！");
				resultData.put("WaitTime", json.has("WaitTime")?json.getString("WaitTime"):"20");
				resultData.put("QueryTime", json.has("QueryTime")?json.getString("QueryTime"):"10");
				callback.onSuccess(resultData);
			}catch(JSONException e){
				callback.onFailure(PluginError.PEK0011.getCode(), PluginError.PEK0011.getMessage(), e);
			}
		}

		@Override
		public void onException(Exception e){
			Logger.debug("OrderPayCallBack:" + AppStateUtils.getStackTrace(e));
			// Unlike the init handler, every exception here gives PEK0012, with no domain switch
			// or retry code.
			callback.onFailure(PluginError.PEK0012.getCode(), PluginError.PEK0012.getMessage(), e);
		}
	}

	/**
	 * 请求查询回调
	 */
	private class OrderQueryCallBack implements ResultCallBack{
		private ServiceCallback callback;
		
		OrderQueryCallBack(ServiceCallback callback){
			this.callback = callback;
		}
		
		@Override
		public void onResponse(String response) {
			Logger.debug("OrderQueryCallBack:" + response);
			
			if(StringUtils.isEmpty(response)){
				callback.onFailure(PluginError.PEK0013.getCode(), PluginError.PEK0013.getMessage(), null);
				return;
			}
			
			JSONObject json;
			Map resultData = new HashMap();
			// Any exception while parsing or filling the map, not only JSONException, is reported
			// as PEK0015. Absent fields become "".
			try {
				json = new JSONObject(response);
				resultData.put("result", response);
				resultData.put("QueryEndFlag", json.has("QueryEndFlag") ? json.getString("QueryEndFlag") : "");
				resultData.put("OrderType", json.has("OrderType") ? json.getString("OrderType") : "");
				resultData.put("NotifyString", json.has("NotifyString") ? json.getString("NotifyString") : "");
				resultData.put("Action", json.has("Action") ? json.getString("Action") : "");
				resultData.put("ActionTip", json.has("ActionTip") ? json.getString("ActionTip") : "");
				callback.onSuccess(resultData);
			} catch (Exception e) {
				callback.onFailure(PluginError.PEK0015.getCode(), PluginError.PEK0015.getMessage(), e);
			}
		}

		@Override
		public void onException(Exception e){
			Logger.debug("OrderQueryCallBack:" + AppStateUtils.getStackTrace(e));
			// Every transport exception gives PEK0016, with no retry.
			callback.onFailure(PluginError.PEK0016.getCode(), PluginError.PEK0016.getMessage(), e);
		}

	}

	/**
	 * 获取短信验证码回调
	 */
	private class SmsCodeCallBack implements ResultCallBack{
		private ServiceCallback callback;
		
		SmsCodeCallBack(ServiceCallback callback){
			this.callback = callback;
		}
		
		@Override
		public void onResponse(String response) {
			Logger.debug("SmsCodeCallBack:" + response);
			
			if(StringUtils.isEmpty(response)){
				callback.onFailure(PluginError.PEK0018.getCode(), PluginError.PEK0018.getMessage(), null);
				return;
			}
			
			try{
				JSONObject smsJson = new JSONObject(response);
				// A "status" of "y" means success, and countDownTime must then be present. Any
				// other status requires both info and errCode, which are passed through. A missing
				// status gives PEK0019.
				if(smsJson.has("status")){
					if("y".equals(smsJson.getString("status"))){
						Map resultData = new HashMap();
						resultData.put("countDownTime", smsJson.getString("countDownTime"));
						callback.onSuccess(resultData);
					}else{
						String info = smsJson.getString("info");
						String errCode = smsJson.getString("errCode");
						callback.onFailure(errCode, info, null);
					}
				}else{
					callback.onFailure(PluginError.PEK0019.getCode(), PluginError.PEK0019.getMessage(), null);
				}
			}catch(Exception e){
				callback.onFailure(PluginError.PEK0019.getCode(), PluginError.PEK0019.getMessage(), null);
			}
		}
		
		@Override
		public void onException(Exception e){
			Logger.debug("SmsCodeCallBack:" + AppStateUtils.getStackTrace(e));
			// Every transport exception gives PEK0020, with no retry.
			callback.onFailure(PluginError.PEK0020.getCode(), PluginError.PEK0020.getMessage(), e);
		}
	}
}
