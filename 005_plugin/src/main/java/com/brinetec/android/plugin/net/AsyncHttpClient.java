/*
 * Runs HTTP requests off the calling thread and reports the outcome through the caller's
 * HttpCallback. Each public method gives BackgroundTask a Callable that does the blocking work,
 * plus a ResultCallback that forwards the first response or the error. sendRequest hands the work
 * to HttpConnector.execute. sendMultipart fills a MultipartBuilder from a RequestData. The class
 * holds no per-request state, and getInstance gives one shared entry point.
 */
package com.brinetec.android.plugin.net;

import android.util.Pair;

import com.brinetec.android.plugin.request.RequestData;
import com.brinetec.android.plugin.request.RequestParams;
import com.brinetec.android.plugin.util.BackgroundTask;
import com.brinetec.android.plugin.util.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 异步网络通信方法类
 */
public class AsyncHttpClient {
    /**
     * Created lazily by getInstance on first use.
     */
    private static AsyncHttpClient instance;

    private AsyncHttpClient() {}

    /**
     * The outer null check avoids taking the lock once the instance exists. The inner check stops
     * two threads racing on the first call from both creating one.
     */
    public static AsyncHttpClient getInstance() {
        if (instance == null) {
            synchronized (AsyncHttpClient.class) {
                if (instance == null) {
                    instance = new AsyncHttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * 异步GET或POST请求
     *
     * @param url        请求地址
     * @param params     请求参数
     * @param callback   请求回调
     */
    public void sendRequest(final String url, final RequestParams params, final HttpCallback callback) {
        new BackgroundTask<List<HttpResponse>>().execute(new BackgroundTask.ResultCallback<List<HttpResponse>>() {
            @Override
            public void onSuccess(List<HttpResponse> responses) {
                // Only the first response is delivered. If the list holds nothing or its first
                // entry is null, the callback gets neither onResponse nor onError.
                if (!StringUtils.isEmpty(responses) && responses.get(0) != null) {
                    HttpResponse response = responses.get(0);
                    callback.onResponse(response);
                }
            }

            @Override
            public void onError(Exception e) {
                // Failures that BackgroundTask reports go straight to the caller's onError,
                // unchanged.
                callback.onError(e);
            }
        }, new Callable<HttpResponse>() {
            public HttpResponse doRequest() throws Exception {
                HttpResponse response = null;
                try {
                    // A null params makes HttpConnector send a GET with 10 s connect and 120 s
                    // read timeouts. A status other than 200 throws NetworkErrorException here.
                    response = HttpConnector.execute(url, params);
                } catch (Exception e) {
                    // The exception is rethrown as-is, so call() ends with it and BackgroundTask
                    // decides how it is reported.
                    throw e;
                }
                return response;
            }

            @Override
            public HttpResponse call() throws Exception {
                return doRequest();
            }
        });
    }

    /**
     * multipart/form-data 请求
     *
     * @param url       请求地址
     * @param data      请求数据
     * @param callback  请求回调
     */
    public void sendMultipart(final String url, final RequestData data, final HttpCallback callback) {
        new BackgroundTask<List<HttpResponse>>().execute(new BackgroundTask.ResultCallback<List<HttpResponse>>() {
            @Override
            public void onSuccess(List<HttpResponse> responses) {
                if (!StringUtils.isEmpty(responses) && responses.get(0) != null) {
                    HttpResponse response = responses.get(0);
                    callback.onResponse(response);
                }
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        }, new Callable<HttpResponse>() {
            public HttpResponse doRequest() throws Exception {
                HttpResponse response = null;
                try {
                    // Every part is written with the utf-8 charset passed here.
                    MultipartBuilder builder = new MultipartBuilder(url, "utf-8");

                    // 添加头部参数
                    Map<String, String> headers = data.getHeaders();
                    // The builder is driven in a fixed order: headers, then the boundary, then
                    // text fields, files and streams, and finally build.
                    if (!StringUtils.isEmpty(headers)) {
                        for (Map.Entry<String, String> entry : headers.entrySet()) {
                            builder.addHeader(entry.getKey(), entry.getValue());
                        }
                    }

                    // 写入流间隔线
                    builder.writeBoundary();

                    // 添加普通参数
                    Map<String, String> params = data.getParams();
                    if (!StringUtils.isEmpty(params)) {
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            builder.addField(entry.getKey(), entry.getValue());
                        }
                    }

                    // 添加文件
                    Map<String, File> files = data.getFiles();
                    if (!StringUtils.isEmpty(files)) {
                        for (Map.Entry<String, File> entry : files.entrySet()) {
                            builder.addFile(entry.getKey(), entry.getValue());
                        }
                    }

                    // 添加数据流
                    Map<String, Pair<String, InputStream>> streams = data.getStreams();
                    if (!StringUtils.isEmpty(streams)) {
                        for (Map.Entry<String, Pair<String, InputStream>> entry : streams.entrySet()) {
                            // The Pair's first string goes in as the second argument to addStream,
                            // and its InputStream goes in as the third.
                            builder.addStream(entry.getKey(), entry.getValue().first, entry.getValue().second);
                        }
                    }

                    // build produces the HttpResponse that onSuccess receives.
                    response = builder.build();
                } catch (Exception e) {
                    throw e;
                }
                return response;
            }

            @Override
            public HttpResponse call() throws Exception {
                return doRequest();
            }
        });
    }
}
