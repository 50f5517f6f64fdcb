/*
 * The single method through which the plug-in's outcome reaches the host app.
 */
package com.brinetec.android.plugin;

/**
 * The merchant app's callback: a result, or an error code and message.
 */
public interface BrinetecPluginPayCallBack {

	void callBack(String result, String errCode, String errMsg);
}
