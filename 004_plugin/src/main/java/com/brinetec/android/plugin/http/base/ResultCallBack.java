/*
 * HttpTask routes comm's success here as onResponse and its fail as onException.
 */
package com.brinetec.android.plugin.http.base;

/**
 * The answer of a request, on the UI thread: its body, or the exception that kept it from coming.
 */
public interface ResultCallBack {

	void onResponse(String response);

	void onException(Exception e);
}
