/*
 * Runs one payment session through the plugin. doPay first stores the package name and builds the
 * instance; the constructor checks the parameters and chooses the environment. doPay then places
 * the key, md5 and config files in the app's files directory and loads the config JSON from that
 * cache or from built-in defaults, and sendUpPay starts the first request. The confirm, pay and
 * query requests all copy initSession's cookie store, so sendUpPay must have run before any of
 * them. Classes in the same package read and write the instance fields directly, including
 * location, smsFlag, mobile, pollTask, payDialog and the input dialogs.
 */
package com.brinetec.android.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.location.LocationManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.brinetec.android.plugin.config.AppInfo;
import com.brinetec.android.plugin.pub.PluginData;
import com.brinetec.android.plugin.pub.PluginUtil;
import com.brinetec.android.plugin.util.CacheFile;
import com.brinetec.android.plugin.util.SystemUtil;
import com.brinetec.android.plugin.util.ResourceUtils;
import com.brinetec.android.plugin.http.biz.ExitSession;
import com.brinetec.android.plugin.net.request.PayRequest;
import com.brinetec.android.plugin.http.biz.OrderQuery;
import com.brinetec.android.plugin.http.biz.PluginInit;
import com.brinetec.android.plugin.http.comm.HttpTask;
import com.brinetec.android.plugin.http.comm.Http;
import com.brinetec.android.plugin.view.CardKeyboard;
import com.brinetec.android.plugin.view.CaptchaKeyboardPopup;
import com.brinetec.android.plugin.view.ConfirmDialog;
import com.brinetec.android.plugin.view.ProgressDialog;
import com.brinetec.android.plugin.view.QuickPayPopup;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 银联接入-手机支付插件
 * 
 */
public class BrinetecPluginPayIn {
	
    /**
     * Receives the final outcome. The constructor rejects null with 1006, and notifyError calls it
     * without a null check because of that.
     */
    BrinetecPluginPayCallBack payCallBack;    
    Activity activity;    
    CardKeyboard creditCardDialog=null;
    CaptchaKeyboardPopup debitCardDialog=null;
    QuickPayPopup quickPayPopup=null;
    ConfirmDialog confirmDialog;
    ConfirmDialog payDialog;
    LocationManager locationManager=null;
    String merchOrderId;
    String upPayRequest;
    /**
     * Holds only "00", "01" or "02". The constructor turns any other value into "00".
     */
    private String environment;
    /**
     * Static, so each doPay call overwrites the value for every instance.
     */
    private static String packageName;
    /**
     * Set by each submitPayment call. PayResponseListener.fail reads its status code to choose
     * between reporting 3003 and querying the order.
     */
    Http submitSession;
    /**
     * Set in sendUpPay. Its cookie store and session id are reused by every later request.
     */
    Http initSession;
    /**
     * Encrypted coordinates written by LocationHandler. While this is null, no PPI_location cookie
     * is sent.
     */
    String location;
    int retryCount;
    String systemTimeStamp;
    String mobile = "";
    /**
     * When this is "1", submitPayment sends mobile and the SMS code. Any other value leaves both
     * out.
     */
    String smsFlag = "";
    //轮询对象
    OrderQueryTimer pollTask;
    String queryEndFlag = "";
    boolean queryTimedOut = false;
    boolean queryFinished = false;
	
    /**
     * 支付入口
     *
     * @param activity 终端传入Activity
     * @param params 上送Map参数{upPay.Req=上送数据, Environment=环境}
     * @param payCallBack BrinetecPluginPayCallBack 回调接口
     */
    public static void doPay(Activity activity, Map params, BrinetecPluginPayCallBack payCallBack) {
    	try{
    		// Read with a plain get rather than getParam, so a missing key gives null. A value
    		// that is not a String throws ClassCastException, which the last catch reports as
    		// 9999.
    		packageName = (String)params.get("thePackageName");
    		AppInfo.setPackageName(packageName);
    		ProgressDialog.showDialog(activity, "正在进入银联手机支付\n信息已加密传送", false);
    		// The constructor may throw 1001, 1002, 1004, 1005 or 1006. If it does, file setup and
    		// the request are skipped and the first catch reports the code.
    		BrinetecPluginPayIn plugin = new BrinetecPluginPayIn(activity, params, payCallBack);
            Log.i("brinetec", "BrinetecPluginPayIn -doPay ...");
            
            // 初始化插件系统
            try{
            	File dir = activity.getFilesDir();
            	if (!dir.exists()) {
            		dir.mkdirs();
            	}
            	String path = dir.getAbsolutePath();
            	// The key, md5 and config files all live in the directory this call returns, not
            	// directly in getFilesDir.
            	path = PluginUtil.getFileDir(path);
            	String keyFile = path + File.separator + "brinetec_plugin_keys.js";
            	String md5File = path + File.separator + "brinetec_plugin_key_md5";
            	String configFile = path + File.separator + "brinetec_plugin_config.js";
            	Log.d("hx", "path-->"+keyFile);
            	// The three paths must be stored before initAppKey runs and before getAppConfigPath is
            	// read below.
            	PluginData.setAppKeyPath(keyFile);
            	PluginData.setAppKeyMd5Path(md5File);
            	PluginData.setAppConfigPath(configFile);
            	PluginUtil.initAppKey(plugin.activity);
                // 初始化配置参数
                String configFilePath = PluginData.getAppConfigPath();
                byte[] configData;
                // On first run the defaults are written to the cache, so later runs read that file
                // instead of the literal.
                if (!CacheFile.exists(configFilePath)) {
                    // 缓存文件不存在，使用默认配置
                    String defaultConfigJson = "{\"ClientErrOutTime\":\"30\",\"SmsNumber\":\"1252015014126587,\",\"IsFetchSms\":\"1\",\"SoundTime\":\"10\",\"LbsTime\":\"3000\",\"SmsPattern\":\"验证码:(\\\\d+)\",\"PhotoSize\":\"500\",\"IsLoadUrlMode\":0}";
                    configData = defaultConfigJson.getBytes("utf-8");
                    CacheFile.write(configFilePath, configData);
                } else {
                    // 从缓存文件读取配置
                    configData = CacheFile.read(configFilePath);
                }
                // Bad JSON in a cached file throws here and ends up as error 1010.
                JSONObject configJson = new JSONObject(new String(configData, "utf-8"));
                PluginData.setJsonConfig(configJson);

                // This runs only after setJsonConfig, so the configuration is already loaded.
                PluginUtil.initDomainIndex(plugin.activity);
            } catch (Exception ex) {
				Log.e("brinetec", "插件系统初始化失败！", ex);
                // Any setup failure, including IO and JSON errors, is rethrown as 1010 so that the
                // first catch below handles it.
                throwPluginError("1010", "插件初始始化失败！", ex);
            }
            // Only starts the init request. Its response goes to InitCallback, so the "ok" log
            // line means the request was started, not that it succeeded.
            plugin.sendUpPay();
            Log.i("brinetec", "BrinetecPluginPayIn -doPay ok.");
    	} catch (BrinetecPluginException pex) {
    		ProgressDialog.closeDialog();
			recordError(activity, pex.getErrCode(), pex.getErrMsg(), pex);
			// Checked for null here because the constructor may have failed on a null callback.
			if (payCallBack != null) payCallBack.callBack(null, pex.getErrCode(), pex.getErrMsg());
		} catch (Exception ex) {
	    	ProgressDialog.closeDialog();
			recordError(activity, "9999", "系统未知异常！检查提交包名是否正确或权限设置", ex);
			if (payCallBack != null) payCallBack.callBack(null, "9999", "系统未知异常！检查提交包名是否正确或权限设置");
		}

    }


    @SuppressLint("SimpleDateFormat")
	private static void recordError(Activity activity, String errCode, String errMsg, Throwable ex) {
		if (ex != null) {
			Log.e("brinetec", String.format("错误码:%s,错误消息:%s", errCode, errMsg), ex);
		} else {
			Log.e("brinetec", String.format("错误码:%s,错误消息:%s", errCode, errMsg));
		}
		// 记录到共享文件
		try {
			JSONObject errJson = new JSONObject();
			errJson.put("errCode", errCode);
			errJson.put("errMsg", errMsg);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			errJson.put("errTime", dateFormat.format(new Date()));
			if (ex != null) {
				errJson.put("errDetail", ex.getMessage());
			}
			String prefsName = PluginUtil.getSharedPreferencesName();
			String prefsKey = "ErrorInfo";
			String val = ResourceUtils.getPrefString(activity, prefsName, prefsKey, null);
			JSONArray errArray = new JSONArray();
			if (val != null) {
				errArray = new JSONArray(val);
			}
			errArray.put(errJson);
			ResourceUtils.setPrefString(activity, prefsName, prefsKey, errArray.toString());
		} catch (JSONException e) {
			Log.e("brinetec", "记录错误信息出错！");
		}
	}

    /**
     * 构造方法
     *
     * @param activity 调用插件的Activity
     * @param params 客户提交的参数
     * @param payCallBack 返回结果的回调对象
     */
    private BrinetecPluginPayIn(Activity activity, Map params, BrinetecPluginPayCallBack payCallBack) {
        // upPay.Req is read first, so when it is missing the call fails with 1001 before the
        // environment is checked.
        this.activity = activity;
        this.payCallBack = payCallBack;
        this.upPayRequest = (String) this.getParam(params, "upPay.Req");

        // 开发环境选择
        this.environment = (String) this.getParam(params, "Environment");
        // getParam has already rejected a missing or null Environment, so this fallback covers
        // only present values. For example, "03" or "" becomes "00".
        if (!"00".equals(this.environment) && !"01".equals(this.environment) && !"02".equals(this.environment)) {
            this.environment = "00";
        }
        // Only environment "02" reads dev_ip and dev_port, and there both become required: a
        // missing one gives 1001 and a null one gives 1002.
        if ("02".equals(this.environment)) {
			String devIP = (String) this.getParam(params, "dev_ip");
			String devPort = (String) this.getParam(params, "dev_port");
			PluginUtil.initEnv(activity, this.environment, devIP, devPort);
        } else {
			PluginUtil.initEnv(activity, this.environment, "", "");
        }

        // 获取订单号
        try {
            // MerchOrderId must be a field of the upPay.Req JSON. Invalid JSON or a missing field
            // gives 1004.
            JSONObject orderJson = new JSONObject(this.upPayRequest);
            merchOrderId = orderJson.getString("MerchOrderId");
        } catch (Exception e) {
            throwPluginError("1004", "无法获取商户订单号，upPay.Req解析失败！", e);
        }
        if (merchOrderId == null) {
            throwPluginError("1005", "无法获取商户订单号，MerchOrderId是空值！");
        }
        // 获取CallBack
        if (payCallBack == null) {
            throwPluginError("1006", "未提交参数payCallBack！");
        }


    }

    /**
     * upPay请求
     */
    final void sendUpPay() {

    	// This request's session becomes initSession. Confirm, pay and query requests copy its
    	// session state, so this must run first.
    	PluginInit request=new PluginInit();
    	//请求服务器的报文
    	request.setUpPayReq(this.upPayRequest);
    	//设置订单号
    	request.setMerchOrderId(this.merchOrderId);
    	request.setContext(this.activity);
    	// The session is stored before execute, so the object saved in initSession is the one this
    	// request uses.
    	request.getHttp().setHttpParams(request.getHttpParams(false));
    	this.initSession=request.getHttp();
    	HttpTask task=new HttpTask();
        // The response is handled by InitCallback, which is given this instance.
        task.setCallBack(new InitCallback(this));
        task.setRequest(request);
        task.execute();
	}


    /**
     * 确认交易请求
     */
    final void sendConfirmRequest() {
    	
    	// ExitSession serves as both callback and request, so its response never comes back to
    	// this class. It requires sendUpPay to have set initSession.
    	ExitSession request=new ExitSession();
    	//沿用初始化请求的session状态
    	request.getHttp().setCookieStore(this.initSession.getCookieStore());
    	HttpTask task=new HttpTask();    	
        task.setCallBack(request);
        task.setRequest(request);
        task.execute();
	}


	/**
     * 提取Map参数
     *
     * @param params 参数Map
     * @param key 参数key 
     * @return Object 参数值
     */
    private static Object getParam(Map params, String key) {
        // Never returns null. A missing key throws 1001 and a key mapped to null throws 1002; for
        // example, {"Environment": null} gives 1002. Callers can therefore cast the result
        // directly.
        if (!params.containsKey(key)) {
            throwPluginError("1001", "未提交支付参数" + key + "！");
        }
        Object val = params.get(key);
        if (val == null) {
            throwPluginError("1002", "提交支付参数" + key + "是空值！");
        }
        return val;
    }

    /**
     * 抛出异常
     *
     * @param errCode 错误码
     * @param errMsg 错误信息
     */
    private static void throwPluginError(String errCode, String errMsg) {
        // It is thrown without a throws clause, so the exception is unchecked and passes out of
        // the constructor to doPay's catch.
        throw new BrinetecPluginException(errCode, errMsg);
    }

    /**
     * 抛出异常
     *
     * @param errCode 错误码
     * @param errMsg 错误信息
     * @param ex 异常对象
     */
    private static void throwPluginError(String errCode, String errMsg, Throwable ex) {
        throw new BrinetecPluginException(errCode, errMsg, ex);
    }

    /**
     * 提交订单支付返回异常
     *
     * @param errCode 错误码
     * @param errMsg 错误信息
     * @param ex 异常
     */
    private void notifyError(String errCode, String errMsg, Exception ex) {
        // Logs and stores the error the same way recordError does. It then closes the progress
        // dialog and input dialogs, reports through the callback and calls AppInfo.reset. The
        // callback runs before the reset.
        if (ex != null) {
            Log.e("brinetec", String.format("错误码:%s,错误消息:%s", errCode, errMsg), ex);
        } else {
            Log.e("brinetec", String.format("错误码:%s,错误消息:%s", errCode, errMsg));
        }
        // 记录到共享文件
        try {
            JSONObject errJson = new JSONObject();
            errJson.put("errCode", errCode);
            errJson.put("errMsg", errMsg);
    		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            errJson.put("errTime", dateFormat.format(new Date()));
            if (ex != null) {
                errJson.put("errDetail", ex.getMessage());
            }
            String prefsName = PluginUtil.getSharedPreferencesName();
            String prefsKey = "ErrorInfo";
    	    String val = ResourceUtils.getPrefString(activity, prefsName, prefsKey, null);
    		JSONArray errArray = new JSONArray();
    		if (val != null) {
    			errArray = new JSONArray(val);
    		}
    		errArray.put(errJson);
            ResourceUtils.setPrefString(activity, prefsName, prefsKey, errArray.toString());
        } catch (JSONException e) {
            Log.e("brinetec", "记录错误信息出错！");
        }
        ProgressDialog.closeDialog();
        dismissDialogs();
		// Code 2013 is a user exit. It is reported as a result JSON with respCode W101 and a null
		// error code, not as an error.
		if("2013".equals(errCode)){
			String result="{\"respDesc\":\"用户主动退出插件\",\"respCode\":\"W101\"}";
			payCallBack.callBack(result, null, "用户主动退出插件！");
		}else{
			payCallBack.callBack(null, errCode, errMsg);
		}
        // 清空缓存
        AppInfo.reset();
    }

    /**
     * 终端交易结束
     *
     * @param errCode 错误码
     * @param errMsg 错误信息
     * @param ex 异常
     */
    final void abortPayment(String errCode, String errMsg, Exception ex) {
    	//交易结束 
    	this.sendConfirmRequest();
        notifyError(errCode, errMsg, ex);
    }

    /**
     * 返回错误结果，不提交确认交易
     *
     * @param errCode 错误码
     * @param errMsg 错误信息
     */
    final void reportError(String errCode, String errMsg) {
        // Unlike abortPayment, this sends no exit request. PayResponseListener.fail uses it when
        // the pay request returned a non-zero status code.
        notifyError(errCode, errMsg, null);
    }

    /**
     * 销毁Dialog
     */
    final void dismissDialogs() {
		// The static notify flags are cleared only for a dialog that is showing.
		// payDialog is not closed here.
		if (creditCardDialog != null) {
			if(creditCardDialog.isShowing()) {
				CardKeyboard.notifyOnDismiss = false;
				creditCardDialog.dismiss();
			}
		}
		if (quickPayPopup != null) {
			if(quickPayPopup.isShowing()) {
				QuickPayPopup.notifyOnDismiss = false;
				quickPayPopup.dismiss();
			}
		}
		if (debitCardDialog != null) {
			if (debitCardDialog.isShowing()) {
				CaptchaKeyboardPopup.notifyFailOnDismiss = false;
				debitCardDialog.dismiss();
			}
		}
    }

    /**
     * Applies to whichever of the three input dialogs exist. submitPayment passes false while a
     * payment is in flight, and the pay dialog's OK button passes true.
     */
    final void setDialogsEnabled(boolean enabled) {
		if (creditCardDialog != null) {
			creditCardDialog.setInputMessageVisible(enabled);
		}
		if (quickPayPopup != null) {
			quickPayPopup.setInputMsgVisible(enabled);
		}
		if (debitCardDialog != null) {
			debitCardDialog.showInputPanel(enabled);
		}
    }

    /**
     * 提交支付请求
     *
     * @param orderId 订单号
     * @param encryptedData 加密的支付数据，可为空
     * @param smsCode smsFlag为1时上送的短信验证码
     */
    final void submitPayment(String orderId, String encryptedData, String smsCode) {
    	ProgressDialog.showDialog(this.activity, "支付中...\n信息已加密传送", false);
    	this.setDialogsEnabled(false);
    	PayRequest request=new PayRequest();
    	request.setOrderId(orderId);
    	// A null encryptedData leaves the field unset on the request.
    	if (encryptedData != null) {
    		request.setEncryptedData(encryptedData);
    	}
    	request.setDeviceInfo(SystemUtil.getDeviceInfo(this.activity));
    	// The mobile and smsCode are sent only when smsFlag is "1". Otherwise smsCode is
    	// ignored.
    	if ("1".equals(this.smsFlag)) {
    		request.setMobile(this.mobile);
    		request.setSmsCode(smsCode);
    	}
    	request.getHttp().setHttpParams(request.getHttpParams());
    	this.submitSession=request.getHttp();
    	// The pay request joins the session opened by the init request, so the server sees the
    	// same session.
    	this.submitSession.setCookieStore(this.initSession.getCookieStore());
    	//加载位置信息
    	if(this.location!=null){
    		Log.d("brinetec","---->>获取位置信息"+this.location);
    		// For example, location "AB12" and session id "S1" give the cookie
    		// "PPI_location=AB12;JSESSIONID=S1".
    		this.submitSession.setCookie("PPI_location="+this.location+";JSESSIONID="+this.initSession.getSessionId());
    	}
    	HttpTask task=new HttpTask();
        // PayResponseListener finishes, retries or polls. On a transport failure it may fall back
        // to queryOrder.
        task.setCallBack(new PayResponseListener(this));
        task.setRequest(request);
        task.execute();
    }

    /**
     * 显示支付提示框
     *
     * @param mode 1：取消时提交确认交易
     * @param msg 提示信息
     */
    final void showPayDialog(int mode, String msg) {
		// The mode is passed to the listener. With mode 1, the cancel button aborts the payment
		// with 2013.
		this.payDialog = new ConfirmDialog(this.activity, false, 1, new DialogClickListener(this, mode));
		this.payDialog.setTitleVisible(false);
		this.payDialog.setMessage(msg);
		this.payDialog.show();
		Display display = this.activity.getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = this.payDialog.getWindow().getAttributes();
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Sets the dialog width to 80% of the display width; for example, 1080 px gives 864.
		lp.width = (int) (display.getWidth() * 0.8);
		this.payDialog.getWindow().setAttributes(lp);
    }

    /**
     * 查询订单
     */
    final void queryOrder() {
		// Used when the pay request failed with status code 0. It sends the same upPay request and
		// order id, and reuses the session and location cookie the same way submitPayment does.
		Log.d("hx","Query");		
		OrderQuery request=new OrderQuery();		
		//请求服务器的报文
		request.setUpPayReq(this.upPayRequest);		
		request.setMerchOrderId(this.merchOrderId);		
		//添加查询类型		
		ArrayList param=new ArrayList();	
		// The tradeId value is set explicitly here instead of coming from request.getHttpParams().
		param.add(new BasicNameValuePair("tradeId","internetFinanceOrderQuery"));
		request.getHttp().setHttpParams(param);		
		//沿用初始化请求的session状态
		request.getHttp().setCookieStore(this.initSession.getCookieStore());
		//加载位置信息		
		if(this.location!=null){
			Log.d("brinetec","---->>获取位置信息"+this.location);	
			request.getHttp().setCookie("PPI_location="+this.location+";JSESSIONID="+this.initSession.getSessionId());			
		}
		
		HttpTask task=new HttpTask();
        task.setCallBack(new OrderQueryCallback(this));
        task.setRequest(request);
        task.execute();
    }

    final void setQueryTimedOut() {
    	this.queryTimedOut = true;
    }
}
