/*
 * An unchecked error that keeps its code and message apart while the exception message joins them:
 * code "01" and message "timeout" give "01:timeout".
 */
package com.brinetec.android.plugin;

/**
 * A plug-in error with the code and message that reach the merchant's callback.
 */
public class BrinetecPluginException extends RuntimeException {

	private final String errCode;
	private final String errMsg;

	public BrinetecPluginException(String errCode, String errMsg) {
		this(errCode, errMsg, null);
	}

	public BrinetecPluginException(String errCode, String errMsg, Throwable cause) {
		super(errCode + ":" + errMsg, cause);
		this.errCode = errCode;
		this.errMsg = errMsg;
	}

	public String getErrCode() {
		return errCode;
	}

	public String getErrMsg() {
		return errMsg;
	}
}
