/*
 * Base of every platform request: the constructor builds the SessionInfo from the url, subclasses
 * supply getRequestInfo, and getHttp hands the session's Http to whatever sends an IHttpEntity.
 */
package com.brinetec.android.plugin.http.base;

import com.brinetec.android.plugin.http.comm.Http;
import com.brinetec.android.plugin.http.core.SessionInfo;
import com.brinetec.android.plugin.http.itf.IHttpEntity;

import java.util.Map;

/**
 * A request to the platform: its own form fields (getRequestInfo) and the session that sends them.
 */
public abstract class RequestBuilder implements IHttpEntity {
	private final SessionInfo session;

	protected RequestBuilder(String url) {
		session = new SessionInfo(url);
	}

	public SessionInfo getSession() {
		return session;
	}

	public abstract Map<String, String> getRequestInfo();

	@Override
	public Http getHttp() {
		return session.getHttp();
	}
}
