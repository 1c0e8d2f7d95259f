/*
 * Decorator around another OnHttpResponseListener that turns each raw reply into one success or
 * one error call. onHttpResponse forwards the raw text, parses it, then picks a branch;
 * onHttpSuccess and onHttpError only pass through to the wrapped listener, so subclasses route
 * through them. The static parse and text helpers are shared with OnHttpMealsListenerImpl in this
 * package.
 */
package com.landeren.auvandroid.listener;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnovo.listener.OnHttpResponseListener;

/**
 * 云平台返回的解析：{resultCode, resultMsg, resultData}。
 * 原始返回总是先转给 onHttpResponse；resultCode 为 200 时 onHttpSuccess(requestCode, resultData 文本, resultMsg)，
 * 其他 onHttpError：业务错误（如 30007 未支付）为 resultMsg，网络异常为异常文本，不是 JSON 时为原始返回。
 */
public class OnHttpResponseListenerImpl implements OnHttpResponseListener {
    /**
     * The code is compared as text, so after text() a numeric 200 and the string "200" both match.
     */
    public static final String SUCCESS_CODE = "200";

    protected final OnHttpResponseListener listener;

    public OnHttpResponseListenerImpl(OnHttpResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onHttpSuccess(int requestCode, String resultData, String resultMsg) {
        listener.onHttpSuccess(requestCode, resultData, resultMsg);
    }

    @Override
    public void onHttpError(int requestCode, String errorMsg) {
        listener.onHttpError(requestCode, errorMsg);
    }

    @Override
    public void onHttpResponse(int requestCode, String resultJson, Exception e) {
        listener.onHttpResponse(requestCode, resultJson, e);
        JsonObject result = parse(resultJson);
        // The exception is checked before the body, so a transport failure is reported by its own
        // text rather than as an unparsable reply.
        if (e != null) {
            onHttpError(requestCode, e.toString());
        } else if (result == null) {
            onHttpError(requestCode, resultJson);
        } else if (SUCCESS_CODE.equals(text(result.get("resultCode")))) {
            // Example: {"resultCode":200,"resultData":{"id":1}} gives resultData as the JSON text
            // {"id":1} and resultMsg as null, because resultMsg is absent.
            onHttpSuccess(requestCode, text(result.get("resultData")), text(result.get("resultMsg")));
        } else {
            onHttpError(requestCode, text(result.get("resultMsg")));
        }
    }

    /**
     * JSON 对象，否则 null
     */
    static JsonObject parse(String json) {
        try {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 字符串/数字取其值，对象/数组取 JSON 文本，没有为 null
     */
    static String text(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }
}
