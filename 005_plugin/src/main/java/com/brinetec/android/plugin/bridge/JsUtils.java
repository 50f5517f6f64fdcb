/*
 * Answers the payment page's bridge calls. Pads, camera, upload, the pay result, Back and
 * pay-again go to the hosting Activity, which must implement Loading.PayView. Voice and video open
 * their own screens and answer later through the bridge under the page's callBackId. The
 * synchronous calls return JSON text from getJSONObject, with errCode 0 and the success tip, or
 * errCode 1 and a message. Video is split in two: startVedio keeps its callBackId in a field, and
 * onVedioResult, which the Activity calls with the result of request 98, answers it.
 */
package com.brinetec.android.plugin.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.brinetec.android.plugin.BrinetecVedioActivity;
import com.brinetec.android.plugin.crypto.TripleDesCipher;
import com.brinetec.android.plugin.js.JsBridge;
import com.brinetec.android.plugin.js.JsFunction;
import com.brinetec.android.plugin.loading.Loading;
import com.brinetec.android.plugin.pub.AppConstants;
import com.brinetec.android.plugin.pub.Constant;
import com.brinetec.android.plugin.pub.PluginConfig;
import com.brinetec.android.plugin.pub.PluginUtil;
import com.brinetec.android.plugin.pub.location.LocationHolder;
import com.brinetec.android.plugin.util.OneTwo;
import com.brinetec.android.plugin.util.ResourceUtils;
import com.brinetec.android.plugin.view.RecordWindow;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mybridge functions of the payment page, the JsFunction of BrinetecPluginLoadingActivity. Each pad, the
 * camera, the upload, the result, Back and pay-again reach the Activity's method for that job; voice and video
 * go to 001's RecordWindow and BrinetecVedioActivity; the synchronous calls that read the plug-in's keys,
 * configs, session and location answer from PluginConfig and LocationHolder.
 */
public class JsUtils extends JsFunction {
    /**
     * The request code the video screen is started with, which tells its result apart from others.
     */
    public static final int VEDIO_REQUEST_CODE = 98;
    private final JsBridge bridge;
    /**
     * Holds one video request at a time: a second startVedio before the result replaces the id
     * that gets answered.
     */
    private String vedioCallBackId;

    public JsUtils(Context context, JsBridge bridge) {
        super(context);
        this.bridge = bridge;
    }

    public static String getStr(WebView webView, String name) {
        return ResourceUtils.getString(webView.getContext(), name);
    }

    public static JSONObject getJSONObject(int errCode, String errMsg) {
        JSONObject json = new JSONObject();
        try {
            json.put("errCode", errCode);
            json.put("errMsg", errMsg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private Loading.PayView view() {
        // The context must be the Activity that implements PayView, else this throws
        // ClassCastException.
        return (Loading.PayView) context;
    }

    private String success() {
        return ResourceUtils.getString(context, "brinetec_tip_jsbridge_success");
    }

    private int configSeconds(String key, int seconds) {
        try {
            // Any failure, whether a missing or a non-numeric value, falls back to the default: a
            // config of "abc" gives the 10 seconds the callers here pass.
            return Integer.parseInt(PluginConfig.getConfigValue(context, key));
        } catch (Exception e) {
            return seconds;
        }
    }

    @Override
    public void startNumberKeyboard(JSONObject data, String callBackId) {
        view().showNumberKeyboard(data, callBackId);
    }

    @Override
    public void startPasswordKeyBoard(JSONObject data, String callBackId) {
        view().showPinKeyboard(data, callBackId);
    }

    @Override
    public void startCreditKeyboard(JSONObject data, String callBackId) {
        view().showCreditKeyboard(data, callBackId);
    }

    @Override
    public void startCamera(JSONObject data, String callBackId) {
        view().startCamera(data, callBackId);
    }

    @Override
    public void upFile(JSONObject data, String callBackId) {
        view().uploadFile(data, callBackId);
    }

    /** The voice popup, for SoundTime seconds; the page gets the file's path. */
    @Override
    public void startRecord(JSONObject data, final String callBackId) {
        RecordWindow.popBrinetecRecord(context, ((Activity) context).getWindow().getDecorView(),
                configSeconds(AppConstants.SOUND_TIME_KEY, 10), new RecordWindow.IRecordWindowCallBack() {
                    @Override
                    public void callBack(String filename) {
                        // errCode 0, with the recorded file's path as the data.
                        bridge.callback(callBackId, 0, success(), filename);
                    }
                });
    }

    /** The video screen, for SoundTime seconds; its result comes back through onVedioResult. */
    @Override
    public void startVedio(JSONObject data, String callBackId) {
        vedioCallBackId = callBackId;
        Intent intent = new Intent(context, BrinetecVedioActivity.class);
        // Video uses the same SoundTime setting as voice, with the same default of 10 seconds.
        intent.putExtra("vedioTime", configSeconds(AppConstants.SOUND_TIME_KEY, 10));
        ((Activity) context).startActivityForResult(intent, VEDIO_REQUEST_CODE);
    }

    /** The page gets the video's path, or errCode 1 if it was cancelled or failed. */
    public void onVedioResult(int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            // Only the temp video path goes back to the page; the file itself isn't read here.
            File file = new File(PluginUtil.getTempFilePath(context, Constant.TEMP_VIDEO_NAME));
            bridge.callback(vedioCallBackId, 0, success(), file.getAbsolutePath());
        } else {
            // Any other result code, cancel included, answers errCode 1 with an empty path.
            bridge.callback(vedioCallBackId, 1, ResourceUtils.getString(context, "brinetec_tip_jsbridge_faile"), "");
        }
    }

    @Override
    public String notifyPayResult(String result) {
        view().notifyPayResult(result);
        // Returns success at once; the result itself goes to the view.
        return getJSONObject(0, success()).toString();
    }

    /** The page's calls come on the WebView's bridge thread: the pads close on the UI thread. */
    @Override
    public String goBack() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view().goBack();
            }
        });
        // Success is returned before the UI thread has run goBack.
        return getJSONObject(0, success()).toString();
    }

    @Override
    public String repay() {
        // Unlike goBack, this runs on the calling thread.
        view().reloadPlugin();
        return getJSONObject(0, success()).toString();
    }

    @Override
    public String getPluginAppVerInfo() throws JSONException {
        JSONObject json = getJSONObject(0, success());
        json.put("pluginAppVerCode", AppConstants.PROTOCOL_VERSION_CODE);
        json.put("pluginAppVer", AppConstants.VERSION_NAME);
        json.put("MobileOS", "android");
        return json.toString();
    }

    @Override
    public String getSessionId() throws JSONException {
        JSONObject json = getJSONObject(0, success());
        json.put("sessionId", PluginConfig.getAccessToken());
        return json.toString();
    }

    /** The last fix of OrgLocationService; lbs is "lon,lat" under the session key (3DES, hex). */
    @Override
    public String getLbsInfo() throws JSONException {
        LocationHolder location = LocationHolder.getInstance();
        // A fix of exactly 0,0 counts as none, so no position is returned then.
        if (location.latitude == 0 && location.longitude == 0) {
            return getJSONObject(1, "没有获取到LBS信息").toString();
        }
        JSONObject json = getJSONObject(0, success());
        json.put("LbsLat", location.latitude);
        json.put("LbsLon", location.longitude);
        // Longitude comes first: a fix at 31.2 latitude and 121.5 longitude seals the text
        // "121.5,31.2".
        json.put("lbs", PluginConfig.encryptString(location.longitude + "," + location.latitude));
        return json.toString();
    }

    /** {pw, encFlag}: 1 seals pw with the session key (hex), 2 opens it. */
    @Override
    public String data3DesEnc(String param) {
        try {
            JSONObject in = new JSONObject(param);
            String pw = in.getString("pw");
            // Only flag 2 decrypts; any other flag, 1 included, encrypts.
            if (in.getInt("encFlag") == 2) {
                // The hex pw is turned into bytes first, and a null result from the cipher is
                // reported as errCode 1.
                byte[] text = TripleDesCipher.decrypt(PluginConfig.getKeyBytes(), OneTwo.two2one(pw));
                if (text == null) {
                    return getJSONObject(1, "解密失败").toString();
                }
                return getJSONObject(0, "").put("data", new String(text, "utf-8")).toString();
            }
            return getJSONObject(0, "").put("data", PluginConfig.encryptString(pw)).toString();
        } catch (Exception e) {
            // Bad JSON, a missing field or a cipher error comes back as errCode 1 with the
            // exception's text instead of being thrown.
            return getJSONObject(1, e.toString()).toString();
        }
    }

    @Override
    public String setConfig(String param) throws JSONException {
        JSONObject in = new JSONObject(param);
        // The whole config set is read, one key changed and all of it saved back; a missing key or
        // value field throws JSONException to the caller.
        JSONObject configs = PluginConfig.getConfigsJson(context);
        configs.put(in.getString("key"), in.getString("value"));
        try {
            PluginConfig.saveConfigs(context, configs);
        } catch (Exception e) {
            return getJSONObject(1, e.toString()).toString();
        }
        return getJSONObject(0, "").toString();
    }

    @Override
    public String setKey(String param) throws JSONException {
        JSONObject in = new JSONObject(param);
        // The same read, change and save as setConfig, applied to the key set.
        JSONObject keys = PluginConfig.getKeysJson(context);
        keys.put(in.getString("key"), in.getString("value"));
        try {
            PluginConfig.saveKeys(keys, context);
        } catch (Exception e) {
            return getJSONObject(1, e.toString()).toString();
        }
        return getJSONObject(0, "").toString();
    }

    @Override
    public String getKey() {
        return PluginConfig.getKeysJson(context).toString();
    }

    @Override
    public String getConfig() {
        return PluginConfig.getConfigsJson(context).toString();
    }
}
