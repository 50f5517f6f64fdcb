/*
 * Sends one HTTP request over HttpURLConnection and wraps a 200 reply in an HttpResponse. The
 * request is a GET when there are no parameters and a POST with a URL-encoded body otherwise.
 * extractSessionCookie pulls the JSESSIONID part out of a response's Set-Cookie headers.
 * interceptRequest serves a WebView request by re-sending the URL through execute and turning the
 * reply into a WebResourceResponse; every failure there becomes an empty response. execute always
 * disconnects in its finally block after readResponse returns or throws.
 */
package com.brinetec.android.plugin.net;

import android.accounts.NetworkErrorException;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.brinetec.android.plugin.request.RequestParams;
import com.brinetec.android.plugin.pub.PluginConfig;
import com.brinetec.android.plugin.util.ExceptionUtils;
import com.brinetec.android.plugin.util.Logger;
import com.brinetec.android.plugin.util.StringUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTP网络请求执行类
 */
public class HttpConnector {
    public static HttpResponse execute(String url, RequestParams params) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();

            // Without params the request is a plain GET with the same 10 s and 120 s defaults that
            // RequestParams uses.
            if (params == null) {
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10 * 1000);
                conn.setReadTimeout(120 * 1000);
            } else {
                // Timeouts are held in seconds and converted here, so the default 10 becomes 10000
                // ms.
                conn.setConnectTimeout(params.getConnectTimeout() * 1000);
                conn.setReadTimeout(params.getReadTimeout() * 1000);

                // 设置请求头
                Map<String, String> headers = params.getHeaders();
                if (!StringUtils.isEmpty(headers)) {
                    for (String key : headers.keySet()) {
                        conn.setRequestProperty(key, headers.get(key));
                    }
                }

                // The method is chosen from the encoded parameters. {a:"1"} gives "a=1" and a
                // POST. An empty map gives an empty buffer and a GET.
                if (TextUtils.isEmpty(params.toQueryString("utf-8"))) {
                    conn.setRequestMethod("GET");
                } else {
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                }
            }

            // Android 4.4及以下使用自定义的SSLSocketFactory，其余使用系统默认
            if (conn instanceof HttpsURLConnection) {
                // KITKAT is API 19, so Android 4.4 and older use TlsSocketFactory and newer
                // versions use the platform default factory.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(new TlsSocketFactory());
                } else {
                    ((HttpsURLConnection) conn).setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                }
            }

            StringBuffer sb;
            // The query string is built again and written as the request body in utf-8. This only
            // happens on the POST branch, where setDoOutput(true) was already set.
            if (params != null && !TextUtils.isEmpty(sb = params.toQueryString("utf-8"))) {
                OutputStream out = conn.getOutputStream();
                out.write(sb.toString().getBytes("utf-8"));
                out.flush();
                out.close();
            }

            return readResponse(conn);
        } finally {
            // Runs after readResponse, whether it returned or threw.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** The answer to a request that has been sent; a status other than 200 is a NetworkErrorException. */
    static HttpResponse readResponse(HttpURLConnection conn) throws Exception {
        // Reading the status code is the point where the request is actually sent and the reply
        // headers are read.
        int code = conn.getResponseCode();
        // Only exactly 200 counts as success, so 204 or 304 also throw.
        if (code != 200) {
            throw new NetworkErrorException("response status is " + code);
        }

        HttpResponse response = new HttpResponse();
        // The response keeps the connection's body stream and does not read it.
        response.setStream(conn.getInputStream());
        response.setContentType(conn.getContentType());
        response.setHeaders(conn.getHeaderFields());
        response.setContentEncoding(conn.getContentEncoding());
        return response;
    }

    /**
     * 提取Cookie中的JSESSIONID信息
     */
    public static String extractSessionCookie(HttpResponse response) {
        String sessionId = null;
        List<String> cookies = response.getHeaders().get("Set-Cookie");
        if (!StringUtils.isEmpty(cookies)) {
            // Returns the matching ";"-separated segment untrimmed and keeps the last match. For
            // "a=1; JSESSIONID=x; Path=/" the result is " JSESSIONID=x", with a leading space. It
            // returns null when no cookie matches.
            for (String s : cookies) {
                if (s.contains("JSESSIONID")) {
                    for (String item : s.split(";")) {
                        if (item.contains("JSESSIONID")) {
                            sessionId = item;
                        }
                    }
                }
            }
        }
        return sessionId;
    }

    /**
     * 拦截WebView请求的处理方法
     * 在该方法内向服务器发起http请求，并将返回的服务器数据通过WebResourceResponse送回给webview
     * @param uri  请求地址
     * @return WebResourceResponse对象
     */
    public static WebResourceResponse interceptRequest(Uri uri) {
        try {
            String url = uri.toString();

            // 从url中提取请求url及参数
            String uriStr = url;
            Map<String, String> params = new HashMap<>();
            // A URL containing "goget=true" anywhere is requested exactly as given.
            boolean isNoProcess = url.contains("goget=true");
            if (!isNoProcess && url.contains("?")) {
                String path = url.substring(0, url.indexOf("?"));

                // 仅对do或html结尾的url拆分参数，其余按原url请求
                if (path.endsWith(".do") || path.endsWith(".html")) {
                    uriStr = path;
                    String paramUrl = url.substring(url.indexOf("?") + 1);
                    String[] pairs = paramUrl.split("&");
                    if (!StringUtils.isEmptyArray(pairs)) {
                        for (String pair : pairs) {
                            String[] nameValue = pair.split("=", 2);
                            params.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "utf-8") : "");
                        }
                    }
                }
            }

            // 发起请求
            RequestParams requestParams = new RequestParams(-1, -1);
            Map<String, String> headers = new HashMap<>();
            // The session cookie is attached only when the URL starts with the configured base URL
            // followed by "/". A URL that merely shares that prefix, or points to another host,
            // gets no cookie.
            if (uriStr.startsWith(PluginConfig.getBaseUrl() + "/")) {     // 会话只发给平台自己的地址
                headers.put("Cookie", "JSESSIONID=" + PluginConfig.getAccessToken());
            }
            requestParams.setHeaders(headers);
            requestParams.setParams(params);

            HttpResponse httpResponse = HttpConnector.execute(uriStr, requestParams);
            InputStream stream = httpResponse.getStream();
            String contentType = httpResponse.getContentType();
            String contentEncoding = httpResponse.getContentEncoding();
            httpResponse.close();

            if (contentType != null) {
                if (contentType.contains(";")) {
                    // "text/html; charset=utf-8" becomes "text/html". The encoding passed on comes
                    // from the Content-Encoding header, not from this charset.
                    contentType = contentType.split(";")[0].trim();     // 只保留MIME类型
                }
                return new WebResourceResponse(contentType, contentEncoding, stream);
            } else {
                // A reply without a Content-Type yields a response whose MIME type, encoding and
                // data are all null.
                return new WebResourceResponse(null, null, null);
            }
        } catch (Exception e) {
            // Any failure, including a non-200 status, is logged and ends in the empty response
            // below instead of reaching the WebView.
            Logger.error(ExceptionUtils.getStackTraceString(e));
        }
        return new WebResourceResponse(null, null, null);
    }
}
