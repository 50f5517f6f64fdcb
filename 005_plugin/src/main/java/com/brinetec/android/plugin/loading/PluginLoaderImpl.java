/*
 * Performs the HTTP work behind the presenter: session init, order query, session exit and photo
 * upload, all sent through the shared AsyncHttpClient. Each request has a private callback that
 * turns the response into Loader listener calls. Init can take two rounds: a JSON reply without
 * errCode stores configs and keys and then re-sends the request. A non-JSON reply is the success
 * result and carries the session cookie whose token later goes on uploads. One lazily created
 * instance is shared until reset drops it.
 */
package com.brinetec.android.plugin.loading;

import android.util.Pair;

import com.brinetec.android.plugin.AppContext;
import com.brinetec.android.plugin.net.AsyncHttpClient;
import com.brinetec.android.plugin.net.HttpCallback;
import com.brinetec.android.plugin.net.HttpConnector;
import com.brinetec.android.plugin.net.HttpResponse;
import com.brinetec.android.plugin.request.ExitSessionRequest;
import com.brinetec.android.plugin.request.RequestBuilder;
import com.brinetec.android.plugin.request.RequestData;
import com.brinetec.android.plugin.request.SimpleRequestBuilder;
import com.brinetec.android.plugin.pub.AppConstants;
import com.brinetec.android.plugin.pub.ErrorCode;
import com.brinetec.android.plugin.pub.PluginConfig;
import com.brinetec.android.plugin.util.ExceptionUtils;
import com.brinetec.android.plugin.util.Logger;
import com.brinetec.android.plugin.util.StringUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PluginLoaderImpl implements Loading.Loader {

    /**
     * Created on the first getInstance call and dropped by reset, which PayPresenterImpl.release
     * calls.
     */
    private static PluginLoaderImpl instance;

    public static PluginLoaderImpl getInstance() {
        if (instance == null)
            instance = new PluginLoaderImpl();
        return instance;
    }

    private PluginLoaderImpl() {
    }

    public static void reset() {
        instance = null;
    }

    /**
     * Builds the full request with the caller's User-Agent header. InitCallBack keeps every
     * argument so it can repeat this call unchanged after storing a config package.
     */
    @Override
    public void initPlugin(String requestJson, String merchOrderId, String ua,
                           PluginInitListener listener) {
        RequestBuilder reqBuilder = new RequestBuilder(AppContext.getContext());
        reqBuilder.setOrderInfo(requestJson);
        reqBuilder.setMerchOrderId(merchOrderId);
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("User-Agent", ua);
        reqBuilder.setHeaders(headerMap);
        AsyncHttpClient.getInstance().sendRequest(PluginConfig.getServiceUrl(),
                reqBuilder.build(),
                new InitCallBack(requestJson, merchOrderId, ua, listener));
    }

    /**
     * Uses SimpleRequestBuilder and adds no User-Agent header.
     */
    @Override
    public void queryOrder(String requestJson, String merchOrderId, PluginInitListener listener) {
        SimpleRequestBuilder reqBuilder = new SimpleRequestBuilder();
        reqBuilder.setOrderInfo(requestJson);
        reqBuilder.setMerchOrderId(merchOrderId);
        AsyncHttpClient.getInstance().sendRequest(PluginConfig.getServiceUrl(),
                reqBuilder.build(),
                new OrderQueryCallBack(listener));
    }

    /**
     * ExitSessionRequest acts as both the request and its own HttpCallback, so no result reaches
     * the presenter.
     */
    @Override
    public void exitSession() {
        ExitSessionRequest request = new ExitSessionRequest();
        AsyncHttpClient.getInstance().sendRequest(PluginConfig.getServiceUrl(),
                request.build(), request);
    }

    /**
     * Removes url and fileName from the caller's jsonObject so that every remaining key becomes a
     * form parameter, and params stays null if none remain. A missing url or fileName, or no file
     * at the photo path, reports PES0016 with a null fileId.
     */
    @Override
    public void uploadFile(JSONObject jsonObject, UploadListener listener) {
        try {
            String fileName = jsonObject.getString("fileName");
            String url = jsonObject.getString("url");
            jsonObject.remove("url");
            jsonObject.remove("fileName");
            // Defaults to 60 and is replaced by the configured trade timeout when that is set and
            // parses as an integer. A value such as "abc" is logged and 60 is kept.
            int timeout = 60;
            String outTime = PluginConfig.getConfigValue(AppContext.getContext(), AppConstants.CLIENT_TRADE_OUT_TIME_KEY);
            if (!StringUtils.isEmpty(outTime)) {
                try {
                    timeout = Integer.parseInt(outTime);
                } catch (Exception e) {
                    Logger.error(ExceptionUtils.getStackTraceString(e));
                }
            }
            RequestData requestData = new RequestData(-1, timeout);
            Map<String, String> headers = new HashMap<String, String>();
            // Because "/" is appended, a URL that merely continues the base URL's text without a
            // slash gets no cookie.
            if (url.startsWith(PluginConfig.getBaseUrl() + "/")) {      // 会话只发给平台自己的地址
                headers.put("Cookie", "JSESSIONID=" + PluginConfig.getAccessToken());
            }
            requestData.setHeaders(headers);
            Map<String, String> params = null;
            Iterator<String> paramKeys = jsonObject.keys();
            while (paramKeys.hasNext()) {
                if (params == null) params = new HashMap<String, String>();
                String key = paramKeys.next();
                params.put(key, jsonObject.getString(key));
            }
            requestData.setParams(params);
            Map<String, Pair<String, InputStream>> streamMap = new HashMap<>();
            // The file is always read from PluginConfig.getPhotoPath(), and fileName serves as
            // both the map key and the pair's first value.
            streamMap.put(fileName, new Pair<String, InputStream>(fileName, new FileInputStream(PluginConfig.getPhotoPath())));
            requestData.setStreams(streamMap);
            AsyncHttpClient.getInstance().sendMultipart(url, requestData, new UpFileCallBack(listener));
        } catch (JSONException | FileNotFoundException e) {
            listener.onFailure(ErrorCode.PES0016.getCode(),
                    ErrorCode.PES0016.getDetailText(), null);
        }
    }


    /**
     * Turns the init response into one listener call, or into a repeat of initPlugin after a
     * config package has been stored.
     */
    private class InitCallBack implements HttpCallback {

        private PluginInitListener listener;
        private String requestJson;
        private String merchOrderId;
        private String userAgent;

        InitCallBack(String requestJson, String merchOrderId, String userAgent, PluginInitListener listener) {
            this.listener = listener;
            this.requestJson = requestJson;
            this.merchOrderId = merchOrderId;
            this.userAgent = userAgent;
        }

        @Override
        public void onResponse(HttpResponse response) {
            String responseStr = response.getBody();
            response.close();

            Logger.info("PluginInitCallBack:" + responseStr);

            // Saved on every response before the body is checked, so even an empty or error reply
            // records it. PayPresenterImpl.prepareEnv loads it again on the next start.
            PluginConfig.saveDomainIndex(AppContext.getContext());

            if (StringUtils.isEmpty(responseStr)) {
                listener.onFailure(ErrorCode.PES0001.getCode(),
                        ErrorCode.PES0001.getDetailText(), null);
            } else {
                if (responseStr.startsWith("{")) {
                    JSONObject result;
                    JSONObject pkg;
                    try {
                        result = new JSONObject(responseStr);
                    } catch (Exception e) {
                        listener.onFailure(ErrorCode.PES0002.getCode(),
                                ErrorCode.PES0002.getDetailText(), e);
                        return;
                    }
                    // A JSON body with errCode is a server error whose info becomes the message.
                    // If info is absent, or either value cannot be read, PES0003 is used instead.
                    if (result.has("errCode")) {
                        if (result.has("info")) {
                            try {
                                listener.onFailure(result.getString("errCode"),
                                        result.getString("info"), null);
                            } catch (Exception e) {
                                listener.onFailure(ErrorCode.PES0003.getCode(),
                                        ErrorCode.PES0003.getDetailText(), e);
                            }
                        } else {
                            String errCode = ErrorCode.PES0003.getCode();
                            String errMsg = ErrorCode.PES0003.getDetailText();
                            listener.onFailure(errCode, errMsg, null);
                        }
                    } else {
                        // A JSON body without errCode must hold a package object. Configs are
                        // saved before keys, each failure has its own code, and the init request
                        // is re-sent only after both succeed.
                        try {
                            pkg = result.getJSONObject("package");
                        } catch (Exception e) {
                            listener.onFailure(ErrorCode.PES0004.getCode(),
                                    ErrorCode.PES0004.getDetailText(), e);
                            return;
                        }
                        try {
                            PluginConfig.saveConfigs(AppContext.getContext(), pkg);
                        } catch (Exception e) {
                            listener.onFailure(ErrorCode.PES0005.getCode(),
                                    ErrorCode.PES0005.getDetailText(), e);
                            return;
                        }
                        try {
                            PluginConfig.saveKeys(pkg, AppContext.getContext());
                        } catch (Exception e) {
                            listener.onFailure(ErrorCode.PES0006.getCode(),
                                    ErrorCode.PES0006.getDetailText(), e);
                            return;
                        }
                        initPlugin(requestJson, merchOrderId, userAgent, listener);
                    }
                } else {
                    // Any body not starting with '{' is the success result. The token is
                    // everything after the first '=' in the cookie, so "JSESSIONID=abc" gives
                    // "abc", and it is stored only when a cookie is present.
                    String sessionCookie = HttpConnector.extractSessionCookie(response);
                    if (!StringUtils.isEmpty(sessionCookie)) {
                        String token = sessionCookie.substring(sessionCookie.indexOf("=") + 1);
                        PluginConfig.setAccessToken(token);
                        ExceptionUtils.saveCookie(PluginConfig.getServiceUrl(), sessionCookie);
                    }
                    listener.onSuccess(responseStr);
                }
            }
        }

        /**
         * When switchDomain returns true, the failure is reported as "-1" with a null message and
         * exception, which PayPresenterImpl.loadPlugin treats as a cue to retry. Otherwise PES0007
         * is reported.
         */
        @Override
        public void onError(Exception e) {
            Logger.error("PluginInitCallBack:" + ExceptionUtils.getStackTraceString(e));
            if (!PluginConfig.switchDomain()) {
                listener.onFailure(ErrorCode.PES0007.getCode(),
                        ErrorCode.PES0007.getDetailText(), null);
            } else {
                listener.onFailure("-1", null, null);
            }
        }
    }


    /**
     * Only an empty body counts as failure (PES0010), and a transport error gives PES0011 with the
     * exception passed on.
     */
    private class OrderQueryCallBack implements HttpCallback {

        private PluginInitListener listener;

        OrderQueryCallBack(PluginInitListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResponse(HttpResponse response) {
            String responseStr = response.getBody();
            response.close();
            Logger.info("PluginOrderQueryCallBack:" + responseStr);
            if (StringUtils.isEmpty(responseStr)) {
                listener.onFailure(ErrorCode.PES0010.getCode(),
                        ErrorCode.PES0010.getDetailText(), null);
            } else {
                listener.onSuccess(responseStr);
            }
        }

        @Override
        public void onError(Exception e) {
            Logger.error("PluginOrderQueryCallBack:" + ExceptionUtils.getStackTraceString(e));
            listener.onFailure(ErrorCode.PES0011.getCode(),
                    ErrorCode.PES0011.getDetailText(), e);
        }
    }

    /**
     * Any body starting with '{' is a failure reply whose errCode, errMsg and fileName are
     * forwarded as they are, and any other non-empty body is the success result. Missing fields
     * give PES0014, unparsable JSON PES0013, an empty body PES0012 and a transport error PES0015.
     */
    private class UpFileCallBack implements HttpCallback {

        UploadListener listener;

        UpFileCallBack(UploadListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResponse(HttpResponse response) {
            String responseStr = response.getBody();
            response.close();
            Logger.error("UpFileCallBack:" + responseStr);
            if (StringUtils.isEmpty(responseStr)) {
                listener.onFailure(ErrorCode.PES0012.getCode(),
                        ErrorCode.PES0012.getDetailText(), null);
            } else {
                if (responseStr.startsWith("{")) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(responseStr);
                    } catch (Exception e) {
                        listener.onFailure(ErrorCode.PES0013.getCode(),
                                ErrorCode.PES0013.getDetailText(), null);
                        return;
                    }
                    try {
                        String errCode = jsonObject.getString("errCode");
                        String errMsg = jsonObject.getString("errMsg");
                        String fileName = jsonObject.getString("fileName");
                        listener.onFailure(errCode, errMsg, fileName);
                    } catch (JSONException e) {
                        listener.onFailure(ErrorCode.PES0014.getCode(),
                                ErrorCode.PES0014.getDetailText(), null);
                    }
                } else {
                    listener.onSuccess(responseStr);
                }
            }
        }

        @Override
        public void onError(Exception e) {
            Logger.error("UpFileCallBack:" + ExceptionUtils.getStackTraceString(e));
            listener.onFailure(ErrorCode.PES0015.getCode(),
                    ErrorCode.PES0015.getDetailText(), null);
        }
    }
}
