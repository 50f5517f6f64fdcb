/*
 * Runs the payment screen's start-up and network flow. start checks and reads the launch Bundle,
 * pulls the merchant order id from the request, configures the environment, loads stored keys and
 * configs, and finally sets the orientation. loadPlugin and queryOrder send the requestJson and
 * merchOrderId that start stores, and the loader's listener results update the view. Every error
 * path ends in handleError, and release clears the shared static state, including the loader
 * singleton.
 */
package com.brinetec.android.plugin.loading;

import android.os.Bundle;

import com.brinetec.android.plugin.AppContext;
import com.brinetec.android.plugin.js.JsBridge;
import com.brinetec.android.plugin.pub.ErrorCode;
import com.brinetec.android.plugin.pub.PluginConfig;
import com.brinetec.android.plugin.pub.PluginUtil;
import com.brinetec.android.plugin.util.ExceptionUtils;
import com.brinetec.android.plugin.util.StringUtils;
import com.brinetec.android.plugin.util.xml.XmlUtil;
import com.brinetec.android.plugin.view.DialogHelper;

import org.json.JSONObject;

public class PayPresenterImpl implements Loading.PayPresenter {

    private Loading.PayView view;
    private Loading.Loader loader;
    private String requestJson;
    private String broadcast;
    private String environment;
    private String devIp;
    private String devPort;
    /**
     * Default used when the Bundle has no orientation_mode, and handed to view.setOrientation as
     * the last step of start.
     */
    private String orientationMode = "por";
    private String merchOrderId;
    /**
     * Counts consecutive "-1" init failures in loadPlugin, and is reset to 0 only when the retry
     * limit is reached.
     */
    private int retryCount = 0;

    PayPresenterImpl(Loading.PayView view, Loading.Loader loader) {
        this.view = view;
        this.loader = loader;
    }

    /**
     * On success the result is shown first, then location starts and the loading dialog hides. A
     * retry calls loadPlugin again with the same ua, which issues a fresh initPlugin request.
     */
    @Override
    public void loadPlugin(String ua) {
        loader.initPlugin(requestJson, merchOrderId, ua,
                new Loading.Loader.PluginInitListener() {
                    @Override
                    public void onSuccess(String result) {
                        view.showResult(result);
                        view.startLocation();
                        view.hideLoading();
                    }

                    @Override
                    public void onFailure(String errCode, String errMsg, Exception e) {
                        if ("-1".equals(errCode) && errMsg == null && e == null) {
                            // 如遇到底层网络切换的特殊错误，则进行重试
                            if (retryCount++ > 2) {
                                view.hideLoading();
                                retryCount = 0;
                                handleError(ErrorCode.PES0007.getCode(),
                                        ErrorCode.PES0007.getDetailText(), null, true);
                            } else {
                                loadPlugin(ua);
                            }
                        } else {
                            view.hideLoading();
                            handleError(errCode, errMsg, e, true);
                        }
                    }
                });
    }

    @Override
    public void queryOrder() {
        loader.queryOrder(requestJson, merchOrderId,
                new Loading.Loader.PluginInitListener() {
                    @Override
                    public void onSuccess(String result) {
                        view.hideLoading();
                        view.showResult(result);
                    }

                    @Override
                    public void onFailure(String errCode, String errMsg, Exception e) {
                        view.hideLoading();
                        handleError(errCode, errMsg, e, true);
                    }
                });
    }

    /**
     * Replies to the page through jsBridge under callBackId. Success sends code "0" with the
     * server body, and failure sends the loader's code and message, with a null fileId turned into
     * "".
     */
    @Override
    public void uploadFile(final JsBridge jsBridge, JSONObject jsonObject, final String callBackId) {
        loader.uploadFile(jsonObject, new Loading.Loader.UploadListener() {
            @Override
            public void onSuccess(String result) {
                jsBridge.send(callBackId, "0", result, "");
            }

            @Override
            public void onFailure(String errCode, String errMsg, String fileId) {
                jsBridge.send(callBackId, errCode, errMsg, fileId != null ? fileId : "");
            }
        });
    }

    /**
     * needLog is false for Bundle and order-id checks, so only network and config-loading errors
     * are logged, but the view always receives errMsg.
     */
    private void handleError(String errCode, String errMsg, Exception e, boolean needLog) {
        if (needLog)
            ExceptionUtils.logError(errCode, errMsg, e);
        view.showError(errMsg);
    }

    @Override
    public String getBroadcast() {
        return broadcast;
    }

    @Override
    public void exitSession() {
        loader.exitSession();
    }

    /**
     * Stops at the first problem, each with its own error code: a null Bundle, then a missing or
     * null upPay.Req, Broadcast or Environment. Last comes an Environment outside "00" to "03", so
     * "04" or "2" fail the two-character pattern.
     */
    private boolean validateBundle(Bundle bundle) {
        if (bundle == null) {
            String errorCode = ErrorCode.PES0017.getCode();
            String errorText = ErrorCode.PES0017.getDetailText();
            handleError(errorCode, errorText, null, false);
            return false;
        }
        if (!bundle.containsKey("upPay.Req") || bundle.getString("upPay.Req") == null) {
            String errorCode = ErrorCode.PES0018.getCode();
            String errorText = ErrorCode.PES0018.getDetailText();
            handleError(errorCode, errorText, null, false);
            return false;
        }
        if (!bundle.containsKey("Broadcast") || bundle.getString("Broadcast") == null) {
            String errorCode = ErrorCode.PES0019.getCode();
            String errorText = ErrorCode.PES0019.getDetailText();
            handleError(errorCode, errorText, null, false);
            return false;
        }
        if (!bundle.containsKey("Environment") || bundle.getString("Environment") == null) {
            String errorCode = ErrorCode.PES0020.getCode();
            String errorText = ErrorCode.PES0020.getDetailText();
            handleError(errorCode, errorText, null, false);
            return false;
        } else {
            if (!bundle.getString("Environment").matches("0[0123]")) {
                String errorCode = ErrorCode.PES0021.getCode();
                String errorText = ErrorCode.PES0021.getDetailText();
                handleError(errorCode, errorText, null, false);
                return false;
            }
        }
        return true;
    }

    /**
     * Runs only after validateBundle, so upPay.Req, Broadcast and Environment are non-null here.
     * Environment "02" needs both dev_ip and dev_port, and if either key is missing it falls back
     * to "00" with devIp and devPort left null.
     */
    private void readBundle(Bundle bundle) {
        orientationMode = bundle.getString("orientation_mode", orientationMode);
        requestJson = bundle.getString("upPay.Req");
        broadcast = bundle.getString("Broadcast");
        environment = bundle.getString("Environment");
        if ("02".equals(environment)) {
            if (bundle.containsKey("dev_ip") && bundle.containsKey("dev_port")) {
                devIp = bundle.getString("dev_ip");
                devPort = bundle.getString("dev_port");
            } else {
                environment = "00";
            }
        }
    }

    private void configureEnvironment() {
        PluginConfig.setEnvironment(environment, devIp, devPort);
        // 001's voice and video screens keep their files under PluginUtil's environment
        PluginUtil.initEnv(AppContext.getContext(), environment, devIp, devPort);
    }

    /**
     * Returns null when the trimmed request starts with neither '{' nor '<', or when parsing or
     * the lookup throws, since exceptions are only printed. start turns a null or empty result
     * into PES0022.
     */
    private String parseOrderId(String requestJson) {
        String orderId = null;
        if (requestJson.trim().startsWith("{")) { // json格式请求
            try {
                JSONObject jsonObject = new JSONObject(requestJson);
                orderId = jsonObject.getString("MerchOrderId");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestJson.trim().startsWith("<")) {    // xml格式请求
            try {
                orderId = XmlUtil.getXPathValue(XmlUtil.getElement(requestJson), "merchantOrderId");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return orderId;
    }

    /**
     * Clears the loader singleton, dialogs, config cache and app context, so a later
     * PluginLoaderImpl.getInstance builds a new loader.
     */
    @Override
    public void release() {
        view.hideLoading();
        PluginLoaderImpl.reset();
        DialogHelper.release();
        PluginConfig.clearCache();
        AppContext.reset();
    }

    /**
     * Short-circuits at the first failure. Validation and order-id failures show an error here,
     * prepareEnv reports its own, and a false from setOrientation returns false with no error
     * shown by this class.
     */
    @Override
    public boolean start(Bundle bundle) {
        if (!validateBundle(bundle)) {
            return false;
        }
        readBundle(bundle);
        merchOrderId = parseOrderId(requestJson);
        if (StringUtils.isEmpty(merchOrderId)) {
            String errorCode = ErrorCode.PES0022.getCode();
            String errorText = ErrorCode.PES0022.getDetailText();
            handleError(errorCode, errorText, null, false);
            return false;
        }
        configureEnvironment();
        if (!prepareEnv()) {
            return false;
        }
        if (!view.setOrientation(orientationMode)) {
            return false;
        }
        return true;
    }

    /**
     * Loads keys, configs and the domain index in that order. Any exception skips the remaining
     * loads and is reported, with logging, as PES0009.
     */
    private boolean prepareEnv() {
        try {
            PluginConfig.loadKeys(AppContext.getContext());
            PluginConfig.loadConfigs(AppContext.getContext());
            PluginConfig.loadDomainIndex(AppContext.getContext());
        } catch (Exception e) {
            String errorCode = ErrorCode.PES0009.getCode();
            String errorText = ErrorCode.PES0009.getDetailText();
            handleError(errorCode, errorText, e, true);
            return false;
        }
        return true;
    }
}
