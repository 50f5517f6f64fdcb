/*
 * Each request owns one Http made from its url, and the constructor hands it the params list that
 * apply later appends to. Cookies live in the Http: getServerInfo reads its store and
 * apply(CookieStore) sets another request's store, so a follow-up request joins the init request's
 * session.
 */
package com.brinetec.android.plugin.http.core;

import com.brinetec.android.plugin.http.comm.Http;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.message.BasicNameValuePair;

/**
 * What one request sends (its url and form fields) and what it holds of the platform's session: the cookies,
 * with the JSESSIONID that the init request got.
 */
public class SessionInfo {
	private final Http http;
	private final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

	public SessionInfo(String url) {
		http = new Http(url);
		http.setHttpParams(params);
	}

	/** Adds a request's form fields; a null value goes as the bare name. */
	public void apply(Map<String, String> requestInfo) {
		for (Map.Entry<String, String> field : requestInfo.entrySet()) {
			// Fields are appended, not replaced: applying the same map twice sends each field
			// twice.
			params.add(new BasicNameValuePair(field.getKey(), field.getValue()));
		}
	}

	/** Joins the platform session of another request (its cookies). */
	public void apply(CookieStore serverInfo) {
		http.setCookieStore(serverInfo);
	}

	/**
	 * The store to pass to apply(CookieStore) of the next request.
	 */
	public CookieStore getServerInfo() {
		return http.getCookieStore();
	}

	public String getSessionId() {
		return http.getSessionId();
	}

	public void setCookie(String cookie) {
		http.setCookie(cookie);
	}

	/** The HTTP status of the answer; 0 while none has come, so the request may go to another host. */
	public int getRetryCount() {
		return http.getStatusCode();
	}

	public Http getHttp() {
		return http;
	}
}
