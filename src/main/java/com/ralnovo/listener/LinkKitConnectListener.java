package com.ralnovo.listener;

/**
 * linkKit 连接回调
 */
public interface LinkKitConnectListener {

    /**
     * 连接成功
     */
    void onConnectSuccess();

    /**
     * 错误回调
     *
     * @param errorCode 错误码
     * @param errorMsg  错误信息
     */
    void onError(int errorCode, String errorMsg);
}
