/*
 * Completes a JSON POST from HttpRequestUtil.postJsonWithRetry, keeping the URL and map so that a
 * failed call can be rebuilt from scratch. On a network failure it pauses three seconds and posts
 * again while the shared retryCount is below MAX_RETRY; otherwise it zeroes the count and calls
 * onFailure.
 */
package com.dalvotec.lynn.sell.util;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

final class PostJsonRetryCallback implements Callback {
    private final HttpRequestUtil.HttpCallback callback;
    private HttpRequestUtil httpUtil;
    private final Map jsonMap;
    private final String url;

    PostJsonRetryCallback(HttpRequestUtil httpUtil, String url, Map jsonMap, final HttpRequestUtil.HttpCallback callback) {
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
                Thread.sleep( 3 * 1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            httpUtil.postJsonWithRetry(url, jsonMap, callback);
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
        // Because the count is shared, zeroing it after any received response also clears failures
        // counted by other requests.
        httpUtil.retryCount = 0;
    }
}
