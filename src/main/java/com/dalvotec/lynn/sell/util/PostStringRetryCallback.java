/*
 * Completes a raw-string POST from HttpRequestUtil.postString, holding the URL and body text so
 * that postString can be called again unchanged. A network failure below MAX_RETRY on the shared
 * retryCount raises the count, sleeps three seconds and retries. At the limit, the count is reset
 * and onFailure is called once if a callback exists.
 */
package com.dalvotec.lynn.sell.util;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

final class PostStringRetryCallback implements Callback {
    private HttpRequestUtil httpUtil;
    private final String url;
    private final String string;
    private final HttpRequestUtil.HttpCallback callback;

    PostStringRetryCallback(HttpRequestUtil httpUtil, String url, String string, HttpRequestUtil.HttpCallback callback) {
        this.httpUtil = httpUtil;
        this.url = url;
        this.string = string;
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
            // Each retry creates a new callback; only the shared count in httpUtil bounds the
            // chain.
            httpUtil.postString(url, string, callback);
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
