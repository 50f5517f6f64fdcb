/*
 * Carries headers, timeouts and name/value parameters for HttpConnector.execute. execute calls
 * toQueryString both to choose between GET and POST and to build the POST body. putParam and
 * getParam are protected, so only subclasses and this package can edit single parameters;
 * setParams replaces the whole map.
 */
package com.brinetec.android.plugin.request;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 向服务器请求的参数
 */
public class RequestParams {
    private Map<String, String> headers;
    /**
     * Starts as an empty HashMap. setParams stores the caller's map by reference, so later
     * putParam calls change that map too.
     */
    private Map<String, String> params = new HashMap<>();       // 所有参数及值
    private int connectTimeout = 10;                            // 连接超时时间，默认10秒
    private int readTimeout = 120;                              // 读取超时时间，默认120秒

    /**
     * Non-positive timeouts keep the defaults, so (-1, -1) gives 10 s and 120 s.
     */
    public RequestParams(Map<String, String> headers, int connectTimeout, int readTimeout) {
        this.headers = headers;
        if (connectTimeout > 0) {
            this.connectTimeout = connectTimeout;
        }
        if (readTimeout > 0) {
            this.readTimeout = readTimeout;
        }
    }

    public RequestParams(int connectTimeout, int readTimeout) {
        if (connectTimeout > 0) {
            this.connectTimeout = connectTimeout;
        }
        if (readTimeout > 0) {
            this.readTimeout = readTimeout;
        }
    }

    /**
     * 获取指定参数的值
     * @param paraName  参数名称
     * @return  参数值
     */
    protected String getParam(String paraName) {
        return params.get(paraName);
    }

    /**
     * 将指定参数和参数值放入集合中
     * @param paraName  参数名称
     * @param paraValue  参数值
     */
    protected void putParam(String paraName, String paraValue) {
        // A null name or value is never stored. A null value also removes any existing entry, so
        // putParam("a", null) deletes "a", and putParam(null, "x") does nothing.
        if (paraName != null && paraValue != null) {
            params.put(paraName, paraValue);
        }

        // 当指定参数值为空时，将参数名称从集合中删除
        if (paraValue == null && params.containsKey(paraName)) {
            params.remove(paraName);
        }
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    /**
     * 获取请求URL拼接参数
     *
     * @param charset 编码方式
     * @return 拼接后的参数串
     */
    public StringBuffer toQueryString(String charset) {
        // Only the values are URL-encoded, and null or empty values become "". {a:"1", b:""} gives
        // "a=1&b=" in the map's iteration order.
        StringBuffer sb = new StringBuffer();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append(entry.getKey()).append("=")
                        .append(URLEncoder.encode(TextUtils.isEmpty(entry.getValue()) ? "" : entry.getValue(), charset))
                        .append("&");
            }
            // Drops the trailing "&". With no entries this throws StringIndexOutOfBoundsException,
            // which is caught, so an empty buffer is returned and HttpConnector sends a GET.
            sb.deleteCharAt(sb.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }
}
