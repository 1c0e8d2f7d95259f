/*
 * Process-wide OkHttp wrapper that sends GET, JSON POST or XML POST requests asynchronously and
 * hands each outcome to the listener on the main thread. The three public methods build an
 * optional body and meet in send. send and the OkHttp callbacks all end in deliver, which logs the
 * result and posts it to the main Handler.
 */
package com.landeren.auvandroid.manager;

import android.os.Handler;
import android.os.Looper;

import com.landeren.auvandroid.utils.LogUtil;
import com.ralnovo.listener.OnHttpResponseListener;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 网络请求（OkHttp）。每个请求只回调一次 onHttpResponse，在主线程：
 * 有返回时为原始返回内容（不论 HTTP 状态码）；请求失败时内容为 null，异常在第三个参数
 * （调用处先判断内容非空再解析，如 PayActivity）。
 * 返回数据的解析由 OnHttpResponseListenerImpl / OnHttpMealsListenerImpl 完成。
 */
public class HttpManager {
    private static final String TAG = "HttpManager";
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType XML_TYPE = MediaType.parse("text/xml; charset=utf-8");

    private static HttpManager instance;

    /**
     * One client is shared by every request: 15 s to connect and 30 s between reads.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    /**
     * OkHttp calls back on its own threads; this Handler moves delivery to the main looper so
     * listeners can touch the UI.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Lazily created under the class lock, so concurrent first calls still build only one
     * instance.
     */
    public static synchronized HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    /**
     * POST JSON
     */
    public void postAuv(String url, String json, int requestCode, OnHttpResponseListener listener) {
        LogUtil.d(TAG, "postAuv::url:" + url + ",body:" + json);
        send(url, RequestBody.create(JSON_TYPE, json), requestCode, listener);
    }

    /**
     * POST XML（微信支付）
     */
    public void postXml(String url, String xml, int requestCode, OnHttpResponseListener listener) {
        LogUtil.d(TAG, "postXml::url:" + url);
        send(url, RequestBody.create(XML_TYPE, xml), requestCode, listener);
    }

    public void get(String url, int requestCode, OnHttpResponseListener listener) {
        LogUtil.d(TAG, "get::url:" + url);
        // A null body makes send build a GET, because the request builder's default method is GET.
        send(url, null, requestCode, listener);
    }

    private void send(String url, RequestBody body, int requestCode, OnHttpResponseListener listener) {
        Request request;
        try {
            // 地址来自设置，格式错误时同样只回调一次
            Request.Builder builder = new Request.Builder().url(url);
            request = body == null ? builder.build() : builder.post(body).build();
        } catch (IllegalArgumentException e) {
            deliver(requestCode, null, e, listener);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(requestCode, null, e, listener);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read whatever the HTTP status is, so an error page from a 500
                    // also arrives as content with a null exception.
                    deliver(requestCode, response.body().string(), null, listener);
                } catch (IOException e) {
                    deliver(requestCode, null, e, listener);
                } finally {
                    // Closing in finally releases the connection even when reading the body
                    // throws.
                    response.close();
                }
            }
        });
    }

    private void deliver(int requestCode, String body, Exception e, OnHttpResponseListener listener) {
        LogUtil.d(TAG, "onHttpResponse::requestCode:" + requestCode + ",result:" + (e == null ? body : e.toString()));
        // The lambda captures the body and the exception; the body is null whenever an exception
        // is passed.
        mainHandler.post(() -> listener.onHttpResponse(requestCode, body, e));
    }
}
