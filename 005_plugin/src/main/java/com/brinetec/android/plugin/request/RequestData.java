/*
 * Holds the input of one multipart/form-data request: headers, text fields, files and named
 * streams. AsyncHttpClient.sendMultipart reads these in that order. The maps are stored by
 * reference and stay null until set. The timeouts are fixed at construction.
 */
package com.brinetec.android.plugin.request;

import android.util.Pair;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

/**
 * multipart/form-data请求数据
 */
public class RequestData {
    private Map<String, String> headers;                        // 请求头
    private Map<String, String> params;                         // 普通参数
    private Map<String, File> files;                            // 文件
    /**
     * The Pair's first string is passed to MultipartBuilder.addStream ahead of the stream itself.
     */
    private Map<String, Pair<String, InputStream>> streams;     // 数据流
    private int connectTimeout = 10;                            // 连接超时时间，默认10秒
    private int readTimeout = 120;                              // 读取超时时间，默认120秒

    /**
     * Non-positive values keep the defaults, so RequestData(0, 30) gives a 10 s connect and 30 s
     * read timeout.
     */
    public RequestData(int connectTimeout, int readTimeout) {
        if (connectTimeout > 0) {
            this.connectTimeout = connectTimeout;
        }
        if (readTimeout > 0) {
            this.readTimeout = readTimeout;
        }
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public Map<String, File> getFiles() {
        return files;
    }

    public void setFiles(Map<String, File> files) {
        this.files = files;
    }

    public Map<String, Pair<String, InputStream>> getStreams() {
        return streams;
    }

    public void setStreams(Map<String, Pair<String, InputStream>> streams) {
        this.streams = streams;
    }
}
