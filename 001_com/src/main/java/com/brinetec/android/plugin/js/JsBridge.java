/*
 * Connects a WebView page to a native JsFunction object in both directions. The page calls syn to
 * run a no-argument or one-String method of that object by name and get its String result at once,
 * or callHandler to queue a call to a (JSONObject, String) method that receives a callback id and
 * answers later through callback or send, which run funcs[id] in the page and then clear it.
 * Native code calls page functions with execJsMethod, optionally passing a JsCallBack kept in
 * mapJsCallBack under a random key until the page replies through jsCallBackToNative. A JsFunction
 * must be set, by register or setJsFunction, before any page call; failures are logged and
 * appended to a stored error list by addError.
 */
package com.brinetec.android.plugin.js;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.brinetec.android.plugin.pub.PluginUtil;
import com.brinetec.android.plugin.util.ResourceUtils;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Handler so that calls arriving on the WebView's bridge thread can be handed to the looper of
 * the thread that built the bridge, which the default Handler constructor binds to; handleMessage
 * then runs the native method there.
 */
public class JsBridge extends Handler
{
    private WebView webView;
    /**
     * Target of every name lookup in syn and execNativeMethod; null until register or
     * setJsFunction, and a page call before that fails as a NullPointerException handled like any
     * other error.
     */
    private JsFunction jsFunction;
    private Context context;
    /**
     * Pending JsCallBacks by the random key execJsMethod writes into the page's script;
     * synchronized because entries are added where execJsMethod runs and removed on the bridge
     * thread in jsCallBackToNative.
     */
    protected Map mapJsCallBack;

    public JsBridge(Context context, WebView webView)
    {
        this.webView = webView;
        mapJsCallBack = Collections.synchronizedMap(new HashMap());
        this.context = context;
    }

    /**
     * Takes the context from the view itself.
     */
    public JsBridge(WebView wv)
    {
        this(wv.getContext(), wv);
    }

    /**
     * Makes the page's functions an instance of handlerClass (built with this bridge's context and the bridge); the
     * caller adds the bridge to the page as jsName.
     */
    public void register(String jsName, Class<? extends JsFunction> handlerClass)
    {
        try {
            // handlerClass needs a public (Context, JsBridge) constructor; if it has none, or the
            // constructor throws (wrapped by reflection in InvocationTargetException), that
            // exception leaves register unchecked.
            setJsFunction(handlerClass.getConstructor(Context.class, JsBridge.class).newInstance(context, this));
        } catch (Exception e) {
            // Written as a throw so the compiler sees the statement never completes; sneakyThrow
            // itself always throws.
            throw sneakyThrow(e);
        }
    }

    /**
     * Looks up jsFuncName as a no-argument method declared on the handler's class, then on each
     * superclass short of Object, so a subclass's version wins over JsFunction's. Any error,
     * including a missing name or an exception thrown by the method, is logged under code 3001 and
     * replaced by a fixed JSON answer with errCode 100.
     */
    @JavascriptInterface
    public String syn(String jsFuncName)
    {
        String result = "";
        try {
            java.lang.Exception lastEx = null;
            Class cla = jsFunction.getClass();
            while (cla != Object.class)
            {
                try {
                    Class[] paramTypes = {};
                    Method method = cla.getDeclaredMethod(jsFuncName, paramTypes);
                    // A method with another return type fails the cast and gets the error answer;
                    // a void one hands null to the page.
                    result = (String)method.invoke(jsFunction);
                    return result;
                } catch (NoSuchMethodException ex) {
                    // only a method this class lacks sends the search up; a failing one must not run twice
                    lastEx = ex;
                    cla = cla.getSuperclass();
                }
            }
            if (lastEx != null)
            {
                throw lastEx;
            }
        } catch (Exception e) {
            addError("3001", "js调用本地方法出错！", e);
            return "{\"errCode\":100,\"errMsg\":\"调用客户端本地方法出错！\"}";
        }
        return result;
    }

    /**
     * Same search as the no-argument syn, but for a method taking one String, which receives
     * param1 unchanged, often JSON text the method parses itself; errors are logged under 3002.
     */
    @JavascriptInterface
    public String syn(String jsFuncName, String param1)
    {
        String result = "";
        try {
            java.lang.Exception lastEx = null;
            Class cla = jsFunction.getClass();
            while (cla != Object.class)
            {
                try {
                    Class[] paramTypes = {String.class};
                    Method method = cla.getDeclaredMethod(jsFuncName, paramTypes);
                    result = (String)method.invoke(jsFunction, param1);
                    return result;
                } catch (NoSuchMethodException ex) {
                    // only a method this class lacks sends the search up; a failing one must not run twice
                    lastEx = ex;
                    cla = cla.getSuperclass();
                }
            }
            if (lastEx != null)
            {
                throw lastEx;
            }
        } catch (Exception e) {
            addError("3002", "js调用本地方法出错！", e);
            return "{\"errCode\":100,\"errMsg\":\"调用原生方法出错\"}";
        }
        return result;
    }

    /**
     * Runs on the WebView's bridge thread and only posts the call as a message, so the page gets
     * nothing back here and any answer must come through callBackId.
     */
    @JavascriptInterface
    public void callHandler(String name, String param, String callBackId)
    {
        Message message = new Message();
        Map mapMsg = new HashMap();
        mapMsg.put("name", name);
        mapMsg.put("params", param);
        mapMsg.put("callBackId", callBackId);
        message.obj = mapMsg;
        this.sendMessage(message);
    }

    /**
     * Unpacks the map built by callHandler. With a callback id the call goes to execNativeMethod,
     * and any failure, from bad JSON to a missing method, is only logged under 3003 so the looper
     * thread keeps running; the page's callback is then never called.
     */
    public void handleMessage(Message msg) {
        Map mapMsg = (Map)msg.obj;
        String name = (String)mapMsg.get("name");
        String params = (String)mapMsg.get("params");
        String callBackId = (String)mapMsg.get("callBackId");
        if (callBackId == null) {
            // called from Java, with no page callback, for a function of the page: pageBack(), receiveSMS("...")
            execJsMethod(name, params, null);
            return;
        }
        try
        {
            execNativeMethod(name, params, callBackId);
        } catch (Exception e) {
            addError("3003", "js调用本地方法出错！", e);
        }
    }

    /**
     * params must be JSON object text and is parsed before the search; the method found must take
     * (JSONObject, String) and gets callBackId to reply with. Errors are rethrown unchecked to the
     * caller.
     */
    public void execNativeMethod(String name, String params, String callBackId)
    {
        JSONObject jsonParams = null;
        try {
            jsonParams = new JSONObject(params);
            Class cla = jsFunction.getClass();
            java.lang.Exception lastEx = null;
            while (cla != Object.class)
            {
                try {
                    Class[] paramTypes = {JSONObject.class, String.class};
                    Method method = cla.getDeclaredMethod(name, paramTypes);
                    method.invoke(jsFunction, jsonParams, callBackId);
                    return;
                } catch (NoSuchMethodException ex) {
                    // only a method this class lacks sends the search up; a failing one must not run twice
                    lastEx = ex;
                    cla = cla.getSuperclass();
                }
            }
            if (lastEx != null)
            {
                throw lastEx;
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /** Calls the page's funcs[callBackId](errCode, errMsg, extra...). */
    public void callback(String callBackId, int errCode, String errMsg, Object... extra)
    {
        // Example: callback("7", 0, "ok", "a") builds [0, "ok", "a"] and runs funcs[7](0,"ok","a")
        // in the page.
        Object[] params = new Object[extra.length + 2];
        params[0] = errCode;
        params[1] = errMsg;
        System.arraycopy(extra, 0, params, 2, extra.length);
        execJsMethodFromFuncs(callBackId, params);
    }

    /**
     * errCode goes over as a String, so the page receives it quoted, e.g. "0", unlike callback's
     * number.
     */
    public void send(String callBackId, String errCode, String errMsg, String fileId)
    {
        execJsMethodFromFuncs(callBackId, errCode, errMsg, fileId);
    }

    /**
     * path is placed as-is inside funcs[...], so it must already be a valid index expression such
     * as a number; a null path does nothing. The second load clears the entry, so each page
     * callback is answered once.
     */
    public void execJsMethodFromFuncs(String path, Object... params)
    {
        if (path == null)
        {
            return;
        }
        String strParams = getArgsString(params);
        webView.loadUrl("javascript:" + "funcs[" + path + "](" + strParams + ");");
        webView.loadUrl("javascript:" + "funcs[" + path + "]=null;");
    }

    /**
     * Builds javascript:path(arg, fn) and loads it. A String argument is quoted as a JSON string,
     * a JSONObject is inserted as its JSON text, and any other type or null gives no argument.
     * Example: execJsMethod("receiveSMS", "123", null) loads javascript:receiveSMS("123").
     */
    public void execJsMethod(String path, Object objParam, JsCallBack back) {
        StringBuffer callScript = new StringBuffer();
        callScript.append("javascript:" + path + "(");
        Object param = null;
        if (objParam != null) {
            if (objParam instanceof String)
            {
                param = objParam;
                callScript.append(JSONObject.quote((String) param));
            } else if (objParam instanceof JSONObject) {
                param = objParam;
                callScript.append(param);
            }
        }

        // The comma is needed only between an argument and the callback function.
        if ((param != null) && (back != null)) {
            callScript.append(",");
        }

        if (back != null) {
            String callBackId = UUID.randomUUID().toString();
            // The generated function replies through the page object mybridge, sending null for
            // undefined, JSON text for objects and the raw value otherwise; the UUID key ties the
            // reply to back.
            callScript.append("function(data){" +
                    "if(data==undefined){" +
                    "\tmybridge.jsCallBackToNative(null,'" + callBackId + "');" +
                    "}else if(typeof(data)=='object'){" +
                    "\tmybridge.jsCallBackToNative(JSON.stringify(data),'" + callBackId + "');}" +
                    "else{" +
                    "\tmybridge.jsCallBackToNative(data,'" + callBackId + "');" +
                    "}}");

            // Stored before loadUrl, so even an immediate reply finds its entry.
            mapJsCallBack.put(callBackId, back);
        }

        callScript.append(")");
        webView.loadUrl(callScript.toString());
    }

    /**
     * Called by the generated page function on the bridge thread, which is also where back.call
     * runs. remove rather than get makes each callback run at most once; a null or unknown key,
     * such as a second reply, is ignored.
     */
    @JavascriptInterface
    public void jsCallBackToNative(String data, String key) {
        if ((key != null) && (mapJsCallBack.containsKey(key))) {
            ((JsCallBack)mapJsCallBack.remove(key)).call(data);
        }
        else
            return;
    }

    public void setJsFunction(JsFunction jsFunction)
    {
        this.jsFunction = jsFunction;
    }

    public JsFunction getJsFunction() {
        return this.jsFunction;
    }

    /**
     * Turns params into a JavaScript argument list by writing them as a JSON array and dropping
     * the brackets: (0, "ok") gives [0,"ok"] and then 0,"ok". No params gives an empty list.
     */
    private String getArgsString(Object... params)
    {
        if ((params == null) || (params.length == 0)) {
            return "";
        }

        JSONArray array = new JSONArray();
        for (Object param : params) {
            array.put(param);
        }

        String strParams = array.toString();
        strParams = strParams.substring(1, strParams.length() - 1);
        return strParams;
    }

    /**
     * Logs the error, then appends {errCode, errMsg, errTime as 14-digit yyyyMMddHHmmss,
     * errDetail} to the JSON array kept as text under ErrorInfo in the plugin's shared
     * preferences; the list only grows here. If the stored text is not a JSON array, the new entry
     * is dropped and only a log line remains.
     */
    @SuppressLint({"SimpleDateFormat"})
    private void addError(String errCode, String errMsg, Throwable e) {
        if (e != null)
            Log.e("brinetec", String.format("错误码:%s,错误消息:%s", new Object[] { errCode, errMsg }), e);
        else {
            Log.e("brinetec", String.format("错误码:%s,错误消息:%s", new Object[] { errCode, errMsg }));
        }

        try {
            JSONObject jsonError = new JSONObject();
            jsonError.put("errCode", errCode);
            jsonError.put("errMsg", errMsg);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            jsonError.put("errTime", sdf.format(new Date()));
            if (e != null) {
                jsonError.put("errDetail", e.getMessage());
            }

            String jsonErrors = ResourceUtils.getPrefString(context, PluginUtil.getSharedPreferencesName(), "ErrorInfo", null);
            JSONArray jsonArr = new JSONArray();
            if (jsonErrors != null)
                jsonArr = new JSONArray(jsonErrors);

            jsonArr.put(jsonError);

            ResourceUtils.setPrefString(context, PluginUtil.getSharedPreferencesName(), "ErrorInfo", jsonArr.toString());
        } catch (JSONException ex) {
            Log.e("brinetec", "记录错误信息出错！");
        }
    }

    // Rethrows the original exception unchanged, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
