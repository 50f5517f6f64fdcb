/*
 * Builds an exitSession request that carries the session token as a JSESSIONID cookie. Both
 * callbacks are empty, so success and failure are dropped alike.
 */
package com.brinetec.android.plugin.request;

import com.brinetec.android.plugin.net.HttpCallback;
import com.brinetec.android.plugin.net.HttpResponse;
import com.brinetec.android.plugin.pub.PluginConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Ends the session on the platform (exitSession) before the result goes to the host; its answer is not used.
 */
public class ExitSessionRequest implements HttpCallback {

    public RequestParams build() {
        Map<String, String> headers = new HashMap<String, String>();
        // The cookie names the session from PluginConfig's access token, so this must be built
        // while that token is still set.
        headers.put("Cookie", "JSESSIONID=" + PluginConfig.getAccessToken());
        RequestParams params = new RequestParams(headers, -1, -1);
        params.putParam("tradeId", "exitSession");
        return params;
    }

    @Override
    public void onResponse(HttpResponse response) {
    }

    @Override
    public void onError(Exception e) {
    }
}
