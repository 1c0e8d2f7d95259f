/*
 * Sends asynchronous HTTP GET and POST requests through OkHttp from one shared instance, and each
 * call builds a fresh client and enqueues it with a callback object from this package. Plain get
 * and postJson report once. getWithReconnect, postString, postJsonWithRetry and postForm hand
 * their arguments to a retry callback, which calls the same method again after a pause. Every
 * callback sends any received response to deliverResponse, which reads the body and calls
 * onSuccess, while network failures end in onFailure. The retry callbacks count attempts in
 * retryCount on this instance and reset it on success or when they give up.
 */
package com.dalvotec.lynn.sell.util;

import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpRequestUtil {
    /**
     * Failures at counts 0 through 4 each trigger a retry and raise the count, and a failure seen
     * at count 5 resets it and calls onFailure, so one request gets at most six attempts.
     */
    static final int MAX_RETRY = 5;

    public interface HttpCallback {
        void onSuccess(String response);
        void onFailure();
    }

    /**
     * Eagerly created singleton returned by getInstance; the private constructor prevents other
     * instances.
     */
    private static final HttpRequestUtil INSTANCE = new HttpRequestUtil();
    private MediaType jsonMediaType;
    private String TAG = "OkHttpRequestUtil";

    private HttpRequestUtil() {
        jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    }

    public static HttpRequestUtil getInstance() {
        return INSTANCE;
    }

    private static Call buildGetCall(String url) {
        // A new OkHttpClient per request means no connection pool or settings are shared between
        // calls.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        return client.newCall(request);
    }

    private Request buildPostRequest(String url, String json) {
        RequestBody body = RequestBody.create(jsonMediaType, json);
        return new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("content-type", "application/json; charset=utf-8")
                .build();
    }

    /**
     * The map is turned into JSON text by JsonUtils.mapToJson and then parsed back into a
     * JSONObject before it becomes the request body. A null map, whose text is "", posts {}.
     */
    private Request buildPostJsonRequest(String url, Map jsonMap) {
        // Stays an empty object when parsing fails, so a map whose text is not valid JSON posts
        // {}.
        JSONObject parameter = new JSONObject();
        try {
            parameter = new JSONObject(JsonUtils.mapToJson(jsonMap));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FileLogger.logIfEnabled(TAG, "getRequestPostJson: url = " + url);
        FileLogger.logIfEnabled(TAG, "getRequestPostJson: parameter.toString() = " + parameter.toString());
        RequestBody body = RequestBody.create(jsonMediaType, parameter.toString());

        return new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("content-type", "application/json; charset=utf-8")
                .build();
    }

    static void deliverResponse(Response response, HttpCallback callback) {
        // There is no status check, so an error response such as 404 still reaches onSuccess with
        // its body text; a null callback drops the response.
        if (callback != null && response != null) {
            String rspString = JsonUtils.readResponseBody(response);
            callback.onSuccess(rspString);
        }
    }

    // Retry counter shared by all retrying requests
    int retryCount = 0;
    public final void get(String url, HttpCallback callback) {
        Call call = buildGetCall(url);
        FileLogger.logIfEnabled(TAG, "_OkGet str_url = " + url);
        call.enqueue(new GetCallback(this, callback));
    }

    public final void postString(final String url, final String string, HttpCallback callback) {
        OkHttpClient client = new OkHttpClient();

        FileLogger.logIfEnabled(TAG, "url = " + url + " string = " + string);
        RequestBody body = RequestBody.create(jsonMediaType, string);

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("content-type", "application/json; charset=utf-8")
                .build();
        Call call = client.newCall(request);
        // The retry callback keeps url and string so it can call postString again with identical
        // arguments.
        call.enqueue(new PostStringRetryCallback(this, url, string, callback));
    }

    public final void postJson(String url, Map jsonMap, HttpCallback callback) {
        OkHttpClient client = new OkHttpClient();
        Request request = buildPostJsonRequest(url, jsonMap);
        Call call = client.newCall(request);
        call.enqueue(new PostJsonCallback(this, callback));
    }

    public final void getWithReconnect(String url, final HttpCallback callback) {
        Call call = buildGetCall(url);
        FileLogger.logIfEnabled(TAG, "_OkHttpGetReCon str_url = " + url);
        call.enqueue(new GetReconnectCallback(this, url, callback));
    }

    public final void postJsonWithRetry(final String url, final Map jsonMap, HttpCallback callback) {
        OkHttpClient client = new OkHttpClient();
        Request request = buildPostJsonRequest(url, jsonMap);
        Call call = client.newCall(request);
        call.enqueue(new PostJsonRetryCallback(this, url, jsonMap, callback));
    }

    public final void postForm(final String url, final Map jsonMap, HttpCallback callback) {
        OkHttpClient client = new OkHttpClient();
        FormBody.Builder builder = new FormBody.Builder();

        FileLogger.logIfEnabled(TAG, "_OkPostParamKeyValue url = " + url);
        FileLogger.logIfEnabled(TAG, "_OkPostParamKeyValue map = " + jsonMap.toString());

        // Keys and values are cast to String, so the map must hold only strings, and jsonMap must
        // be non-null because its toString is logged above.
        Iterator entries = jsonMap.entrySet().iterator();
        while(entries.hasNext()) {
            Map.Entry entry = (Map.Entry)entries.next();
            builder.add((String)entry.getKey(), (String)entry.getValue());
        }

        Request request = new Request.Builder().url(url).post(builder.build()).build();
        Call call = client.newCall(request);
        call.enqueue(new PostFormRetryCallback(this, url, jsonMap, callback));
    }
}
