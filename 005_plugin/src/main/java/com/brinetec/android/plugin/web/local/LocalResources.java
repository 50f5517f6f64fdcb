/*
 * load passes the URI to HttpConnector.interceptRequest and returns its WebResourceResponse
 * unchanged, so all fetching happens there.
 */
package com.brinetec.android.plugin.web.local;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.brinetec.android.plugin.net.HttpConnector;

/**
 * The page's own requests on old WebViews (API 19 and below): fetched by HttpConnector with the session cookie.
 */
public class LocalResources {

    public static WebResourceResponse load(Uri uri) {
        return HttpConnector.interceptRequest(uri);
    }
}
