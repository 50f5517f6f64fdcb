/*
 * HttpTask runs every successful body through parse; a subclass given by setParser can reshape it
 * first.
 */
package com.brinetec.android.plugin.http.base.parser;

/**
 * Turns a response body into the text the callback reads. The platform answers plain JSON, so the body is
 * handed on as it came.
 */
public class ResultParser {

	public String parse(String body) {
		return body;
	}
}
