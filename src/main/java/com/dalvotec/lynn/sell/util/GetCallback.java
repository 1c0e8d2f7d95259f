/*
 * Handles the result of a single GET that is never retried: a network failure goes straight to the
 * caller's onFailure, and any received response, whatever its status, is read and passed to
 * onSuccess through HttpRequestUtil.deliverResponse.
 */
package com.dalvotec.lynn.sell.util;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

final class GetCallback implements Callback {
    private final HttpRequestUtil.HttpCallback callback;
    private HttpRequestUtil httpUtil;

    GetCallback(HttpRequestUtil util, final HttpRequestUtil.HttpCallback callback) {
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
