/*
 * Base class for the native functions a page reaches through JsBridge by method name. Methods with
 * no argument or one String argument are run by JsBridge.syn and return JSON text at once, mostly
 * {errCode, errMsg, ...} started from getResultJson. The abstract (JSONObject, String) methods are
 * run through JsBridge.callHandler and receive a callback id to answer with later. A subclass
 * needs a public (Context, JsBridge) constructor to be registered, and checked exceptions thrown
 * here reach JsBridge, which turns them into its fixed error answer.
 */
package com.brinetec.android.plugin.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.brinetec.android.plugin.crypto.TripleDesCipher;
import com.brinetec.android.plugin.pub.Constant;
import com.brinetec.android.plugin.pub.LBSTool;
import com.brinetec.android.plugin.pub.LocationData;
import com.brinetec.android.plugin.pub.PluginData;
import com.brinetec.android.plugin.pub.PluginUtil;
import com.brinetec.android.plugin.util.OneTwo;
import com.brinetec.android.plugin.util.SystemUtil;
import com.brinetec.android.plugin.view.ProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsFunction
{
    protected Context context;

    public JsFunction(Context context)
    {
        this.context = context;
    }

    /**
     * Reports the plugin version constants and the OS name in the usual errCode/errMsg shape.
     */
    public String getPluginAppVerInfo() throws JSONException {
        JSONObject json = getResultJson(0, "获取成功！");
        json.put("pluginAppVerCode", Constant.PLUGIN_APP_VER_CODE);
        json.put("pluginAppVer", Constant.PLUGIN_APP_VER);
        json.put("MobileOS", "android");
        return json.toString();
    }
    public String getSessionId() throws JSONException {
        JSONObject json = getResultJson(0, "获取成功！");
        json.put("sessionId", PluginData.getSessionId());
        return json.toString();
    }

    /**
     * Values come from SystemUtil and Build as returned; IsRoot is stored as a boolean.
     */
    public String getDevInfo() throws JSONException {
        JSONObject jsonResult = getResultJson(0, "获取成功！");
        jsonResult.put("Mac", SystemUtil.getLocalMacAddress(this.context));
        jsonResult.put("MobileOS", "android");
        jsonResult.put("OsVer", Build.VERSION.RELEASE);
        jsonResult.put("Factory", Build.MANUFACTURER);
        jsonResult.put("Model", Build.MODEL);
        jsonResult.put("Imsi", SystemUtil.getIMSI(this.context));
        jsonResult.put("Imei", SystemUtil.getIMEI(this.context));
        jsonResult.put("IsRoot", SystemUtil.isRoot());

        return jsonResult.toString();
    }

    /**
     * Answers errCode 1 unless both coarse and fine location permissions are granted. Otherwise it
     * takes LBSTool.getLocation, falling back to LBSTool.getLbsLocal, and returns LbsLat, LbsLon
     * and lbs, the string "lon,lat" with longitude first (e.g. "116.4,39.9") encrypted by
     * PluginUtil.encryptWith3Des.
     */
    public String getLbsInfo() throws JSONException
    {
        JSONObject jsonResult = getResultJson(0, "获取成功！");

        PackageManager pm = context.getPackageManager();
        boolean hasCoarse = pm.checkPermission("android.permission.ACCESS_COARSE_LOCATION", this.context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        boolean hasFine = pm.checkPermission("android.permission.ACCESS_FINE_LOCATION", this.context.getPackageName()) == PackageManager.PERMISSION_GRANTED;

        if ((!hasCoarse) || (!hasFine)) {
            Log.d("hx", "Js-->木有这个权限");
            jsonResult.put("errCode", 1);
            jsonResult.put("errMsg", "没有获取到LBS信息");
        } else {
            LocationData lbs = LBSTool.getLocation();
            if (lbs == null) {
                lbs = LBSTool.getLbsLocal(context);
            }
            if (lbs == null) {
                jsonResult.put("errCode", 1);
                jsonResult.put("errMsg", "没有获取到LBS信息");
            } else
                try {
                    jsonResult.put("LbsLat", lbs.lat);
                    jsonResult.put("LbsLon", lbs.lon);
                    String ret = lbs.lon + "," + lbs.lat;
                    ret = PluginUtil.encryptWith3Des(ret);
                    jsonResult.put("lbs", ret);
                } catch (Exception e) {
                    Log.e("brinetec", "没有获取到LBS信息", e);
                    jsonResult.put("errCode", 1);
                    jsonResult.put("errMsg", "没有获取到LBS信息");
                    new LBSTool(context).startQuryLocation();
                }
        }
        return jsonResult.toString();
    }

    /**
     * Reports success as soon as the settings screen is started, not after the user changes
     * anything.
     */
    public String gotoLbsSetting() throws JSONException {
        JSONObject jsonResult = getResultJson(0, "获取成功！");
        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        this.context.startActivity(intent);
        return jsonResult.toString();
    }
    public abstract void startNumberKeyboard(JSONObject data, String callBackId);

    public abstract void startPasswordKeyBoard(JSONObject data, String callBackId);

    public abstract void startCreditKeyboard(JSONObject data, String callBackId);

    public abstract String notifyPayResult(String result);

    /**
     * context must be an Activity; otherwise the cast fails and the page gets JsBridge's error
     * answer.
     */
    public String exitPlugin() throws JSONException {
        PluginUtil.exitPlugin((Activity)this.context);
        return getResultJson(0, "").toString();
    }

    /**
     * data is {"pw", "encFlag"}. The key is PluginData's comm key string passed through
     * OneTwo.two2one. encFlag 1 encrypts pw's UTF-8 bytes and returns them through OneTwo.one2two;
     * 2 applies OneTwo.two2one to pw, decrypts and returns UTF-8 text, or errCode 1 when decrypt
     * gives null. Any other encFlag gives errCode 0 with no data.
     */
    public String data3DesEnc(String data) {
        try {
            JSONObject jsonResult = new JSONObject();
            JSONObject jsonObject = new JSONObject(data);
            String pw = jsonObject.getString("pw");
            int encFlag = jsonObject.getInt("encFlag");
            byte[] commDesKey = OneTwo.two2one(PluginData.getCommDesKeyString());
            if (encFlag == 1) {
                jsonResult.put("data", OneTwo.one2two(TripleDesCipher.encrypt(commDesKey, pw.getBytes("utf-8"))));
            }
            if (encFlag == 2) {
                byte[] decrypted = TripleDesCipher.decrypt(commDesKey, OneTwo.two2one(pw));

                if (decrypted == null) {
                    jsonResult.put("errCode", 1);
                    jsonResult.put("errMsg", "解密失败");
                    return jsonResult.toString();
                }
                jsonResult.put("data", new String(decrypted, "utf-8"));
            }
            jsonResult.put("errCode", 0);
            jsonResult.put("errMsg", "");
            return jsonResult.toString();
        } catch (Exception e) {
            // Missing fields or bad input are rethrown unchecked and end in JsBridge's error
            // answer.
            throw sneakyThrow(e);
        }
    }

    /**
     * data is {"key", "value"}; the pair is put into the object PluginData.getJsonConfig returns,
     * and that object is passed to PluginUtil.updateAppConfig. A missing key or value throws
     * before anything is changed.
     */
    public String setConfig(String data) throws JSONException
    {
        JSONObject jsonResult = new JSONObject();
        JSONObject jsonObject = new JSONObject(data);
        String key = jsonObject.getString("key");
        String value = jsonObject.getString("value");
        JSONObject jsonConfig = PluginData.getJsonConfig();
        jsonConfig.put(key, value);
        PluginUtil.updateAppConfig(context, jsonConfig);
        jsonResult.put("errCode", 0);
        jsonResult.put("errMsg", "");
        return jsonResult.toString();
    }

    /**
     * Same as setConfig but for the key store, handed to PluginUtil.updateAppKey with the object
     * first and the context second.
     */
    public String setKey(String data) throws JSONException
    {
        JSONObject jsonResult = new JSONObject();
        JSONObject jsonObject = new JSONObject(data);
        String key = jsonObject.getString("key");
        String value = jsonObject.getString("value");
        JSONObject jsonConfig = PluginData.getJsonKey();
        jsonConfig.put(key, value);
        PluginUtil.updateAppKey(jsonConfig, this.context);
        jsonResult.put("errCode", 0);
        jsonResult.put("errMsg", "");
        return jsonResult.toString();
    }

    /**
     * data is {"text", "isCancel"} with isCancel a boolean; success is returned before the dialog
     * appears, because the post only queues it.
     */
    public String showProgress(String data) throws JSONException {
        JSONObject jsonResult = new JSONObject();
        JSONObject jsonObject = new JSONObject(data);
        final String text = jsonObject.getString("text");
        final boolean isCancel = jsonObject.getBoolean("isCancel");
        // the page calls in on its bridge thread; the dialog belongs to the UI thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ProgressDialog.showDialog(context, text, isCancel);
            }
        });
        jsonResult.put("errCode", 0);
        jsonResult.put("errMsg", "");
        return jsonResult.toString();
    }

    /**
     * Also queued to the UI thread, so the answer can arrive before the dialog closes; since posts
     * run in order, it closes after any showProgress queued earlier.
     */
    public String closeProgress() throws JSONException {
        JSONObject jsonResult = new JSONObject();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ProgressDialog.closeDialog();
            }
        });
        jsonResult.put("errCode", 0);
        jsonResult.put("errMsg", "");
        return jsonResult.toString();
    }

    public abstract void upFile(JSONObject data, String callBackId);

    /**
     * Returns the raw key JSON, and getConfig the raw config JSON, without the errCode/errMsg
     * wrapper the other methods add.
     */
    public String getKey()
    {
        return PluginData.getJsonKey().toString();
    }

    public String getConfig()
    {
        return PluginData.getJsonConfig().toString();
    }

    public abstract void startCamera(JSONObject data, String callBackId);

    public abstract void startRecord(JSONObject data, String callBackId);

    public abstract void startVedio(JSONObject data, String callBackId);

    public abstract String goBack();

    public abstract String repay();

    /**
     * Needs a thread with a Looper, such as the UI thread.
     */
    protected void toast(String msg)
    {
        Toast.makeText(this.context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Starting object for most answers; callers add their own fields to it.
     */
    protected JSONObject getResultJson(int errCode, String errMsg) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("errCode", errCode);
        jsonObject.put("errMsg", errMsg);
        return jsonObject;
    }

    // Rethrows the original exception unchanged, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
