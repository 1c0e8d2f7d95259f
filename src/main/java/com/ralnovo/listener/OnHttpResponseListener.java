/*
 * Callbacks for an HTTP call's outcome: success with server function and data, an error, or a raw
 * response with its exception.
 */
package com.ralnovo.listener;

public interface OnHttpResponseListener {

    void onHttpSuccess(int responseCode, String serverFunction, String data);

    void onHttpError(int responseCode, String message);

    void onHttpResponse(int responseCode, String message, Exception e);

}
