/*
 * Variant of the platform reply parser for the pre-store hook: it forwards the raw reply first,
 * then reports success with the whole raw body as data instead of a resultData field.
 */
package com.landeren.auvandroid.listener;

import com.google.gson.JsonObject;
import com.ralnovo.listener.OnHttpResponseListener;

/**
 * 存餐前钩子（frontVerifyAddress）返回的解析：第三方按 StandardModel 的 {resultCode, resultMsg} 回复，
 * resultCode 为 200（字符串或数字）即验证通过：onHttpSuccess(requestCode, 原始返回, resultMsg)。
 * 其他情况 onHttpError(requestCode, resultMsg)；网络异常或无法解析时 msg 为 null，调用处提示“未通过验证”。
 */
public class OnHttpMealsListenerImpl extends OnHttpResponseListenerImpl {
    public OnHttpMealsListenerImpl(OnHttpResponseListener listener) {
        super(listener);
    }

    @Override
    public void onHttpResponse(int requestCode, String resultJson, Exception e) {
        listener.onHttpResponse(requestCode, resultJson, e);
        JsonObject result = parse(resultJson);
        String resultMsg = result == null ? null : text(result.get("resultMsg"));
        // There is no separate exception branch: when the request fails the body is null, parse
        // returns null, and the error carries a null message.
        if (result != null && SUCCESS_CODE.equals(text(result.get("resultCode")))) {
            onHttpSuccess(requestCode, resultJson, resultMsg);
        } else {
            onHttpError(requestCode, resultMsg);
        }
    }
}
