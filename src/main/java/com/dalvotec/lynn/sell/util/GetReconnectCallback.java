/*
 * Completes a GET started by HttpRequestUtil.getWithReconnect. On failure it re-issues the same
 * URL until the shared retryCount reaches MAX_RETRY, then reports failure once.
 */
package com.dalvotec.lynn.sell.util;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

final class GetReconnectCallback implements Callback {
    private final HttpRequestUtil.HttpCallback callback;
    private HttpRequestUtil httpUtil;
    private final String url;

    GetReconnectCallback(HttpRequestUtil httpUtil, String str_url, final HttpRequestUtil.HttpCallback callback) {
        this.httpUtil = httpUtil;
        url = str_url;
        this.callback = callback;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        if (httpUtil.retryCount < HttpRequestUtil.MAX_RETRY) {
            httpUtil.retryCount ++;
            try {
                // The 5-second pause blocks the OkHttp callback thread before the new call is
                // enqueued.
                Thread.sleep( 5 * 1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            httpUtil.getWithReconnect(url, callback);
        } else {
            // Zeroing before onFailure lets later requests start with a fresh count.
            httpUtil.retryCount = 0;
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        HttpRequestUtil.deliverResponse(response, callback);
        // Resetting after delivery gives the next retrying request the full budget again.
        httpUtil.retryCount = 0;
    }
}
