/*
 * Bridges comm's HttpTask and ResultCallBack: each execute builds a new comm task with the stored
 * request and wraps the callback so that success goes through the parser. Set request and callBack
 * before execute; parser defaults to the pass-through ResultParser.
 */
package com.brinetec.android.plugin.http.core;

import com.brinetec.android.plugin.http.base.RequestBuilder;
import com.brinetec.android.plugin.http.base.ResultCallBack;
import com.brinetec.android.plugin.http.base.parser.ResultParser;
import com.brinetec.android.plugin.http.itf.IHttpCallBack;

/**
 * Sends a request through 001's runner (a worker thread) and hands the parsed body, or the failure, to the
 * callback on the UI thread.
 */
public class HttpTask {
	private RequestBuilder request;
	private ResultCallBack callBack;
	private ResultParser parser = new ResultParser();

	public void setRequest(RequestBuilder request) {
		this.request = request;
	}

	public void setCallBack(ResultCallBack callBack) {
		this.callBack = callBack;
	}

	public void setParser(ResultParser parser) {
		this.parser = parser;
	}

	public void execute() {
		com.brinetec.android.plugin.http.comm.HttpTask task = new com.brinetec.android.plugin.http.comm.HttpTask();
		task.setRequest(request);
		task.setCallBack(new IHttpCallBack() {
			@Override
			public void success(String data) {
				// The parser field is read when the answer comes, so a setParser made after
				// execute still applies to it.
				callBack.onResponse(parser.parse(data));
			}

			@Override
			public void fail(Exception e) {
				callBack.onException(e);
			}
		});
		task.execute();
	}
}
