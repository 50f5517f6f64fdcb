/*
 * HttpTask calls exactly one of these, on the main thread, for each execute.
 */
package com.brinetec.android.plugin.http.itf;

public interface IHttpCallBack {
	void success(String data);

	void fail(Exception e);
}
