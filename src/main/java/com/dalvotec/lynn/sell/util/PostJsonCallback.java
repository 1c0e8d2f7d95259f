/*
 * Handles a single JSON POST from HttpRequestUtil.postJson that is never retried: network failures
 * go to the caller's onFailure if one was given, and any received response is read and passed on
 * through HttpRequestUtil.deliverResponse without touching retryCount.
 */
package com.dalvotec.lynn.sell.util;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

final class PostJsonCallback implements Callback {
    private final HttpRequestUtil.HttpCallback callback;
    private HttpRequestUtil httpUtil;

    PostJsonCallback(HttpRequestUtil util, final HttpRequestUtil.HttpCallback callback) {
        httpUtil = util;
        this.callback = callback;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        if (callback != null) {
            callback.onFailure();
        }
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        HttpRequestUtil.deliverResponse(response, callback);
    }
}
