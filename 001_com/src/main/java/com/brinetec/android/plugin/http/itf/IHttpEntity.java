/*
 * Hands HttpTask the configured Http that it sends on its worker thread.
 */
package com.brinetec.android.plugin.http.itf;

import com.brinetec.android.plugin.http.comm.Http;

public interface IHttpEntity {
	Http getHttp();
}
