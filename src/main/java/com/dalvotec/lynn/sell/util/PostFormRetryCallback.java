/*
 * Completes a form POST from HttpRequestUtil.postForm. On a network failure it waits three seconds
 * and calls postForm again with the same URL and map while the shared retryCount is below
 * MAX_RETRY; otherwise it zeroes the count and reports onFailure. A received response goes to
 * deliverResponse, and then the count is zeroed.
 */
package com.dalvotec.lynn.sell.util;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

final class PostFormRetryCallback implements Callback {
    private final HttpRequestUtil.HttpCallback callback;
    private HttpRequestUtil httpUtil;
    private final Map jsonMap;
    private final String url;

    PostFormRetryCallback(HttpRequestUtil httpUtil, String url, Map jsonMap, final HttpRequestUtil.HttpCallback callback) {
        this.httpUtil = httpUtil;
        this.url = url;
        this.jsonMap = jsonMap;
        this.callback = callback;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        if (httpUtil.retryCount < HttpRequestUtil.MAX_RETRY) {
            httpUtil.retryCount ++;
            try {
                // The sleep runs on the OkHttp callback thread and holds it for three seconds.
                Thread.sleep( 3 * 1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            httpUtil.postForm(url, jsonMap, callback);
        } else {
            httpUtil.retryCount = 0;
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        HttpRequestUtil.deliverResponse(response, callback);
        httpUtil.retryCount = 0;
    }
}
