/*
 * Runs one request off the main thread. execute starts a thread that calls the entity's Http.send,
 * then posts exactly one of success or fail back to the main looper. setRequest must come before
 * execute, because the worker reads the request.
 */
package com.brinetec.android.plugin.http.comm;

import android.os.Handler;
import android.os.Looper;

import com.brinetec.android.plugin.http.itf.IHttpCallBack;
import com.brinetec.android.plugin.http.itf.IHttpEntity;

/**
 * Sends a request's Http on a worker thread and hands the body, or the failure, to the callback
 * on the UI thread. A null body (any status but 200) is a failure.
 */
public class HttpTask {
	private IHttpEntity request;
	private IHttpCallBack callBack;

	public void setRequest(IHttpEntity request) {
		this.request = request;
	}

	public void setCallBack(IHttpCallBack callBack) {
		this.callBack = callBack;
	}

	public void execute() {
		// Bound to the main looper, so the callbacks reach the UI thread whichever thread calls
		// execute.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				Http http = request.getHttp();
				String data = null;
				Exception error = null;
				try {
					data = http.send();
				} catch (Exception e) {
					error = e;
				}
				// When send returns null without throwing, the failure becomes an Exception that
				// names the status, such as "http status 404".
				if (data == null && error == null) {
					error = new Exception("http status " + http.getStatusCode());
				}
				final String body = data;
				final Exception failure = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// callBack is read only when the post runs, so a callback set after
						// execute but before delivery is still used; with none set, the result is
						// dropped.
						if (callBack == null) {
							return;
						}
						if (failure == null) {
							callBack.success(body);
						} else {
							callBack.fail(failure);
						}
					}
				});
			}
		}).start();
	}
}
