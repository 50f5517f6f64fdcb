/*
 * Receives a request's outcome: its response, or its failure.
 */
package com.brinetec.android.plugin.net;

/**
 * The answer of an AsyncHttpClient request, on the UI thread.
 */
public interface HttpCallback {

    void onResponse(HttpResponse response);

    void onError(Exception e);
}
