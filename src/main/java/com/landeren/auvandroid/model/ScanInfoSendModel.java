/*
 * Setter-only body forwarded by HttpRequest.scanSendToServerMessage; timestamp is a String, so the
 * caller chooses its format.
 */
package com.landeren.auvandroid.model;

/**
 * 扫码信息回调到前台的数据体
 */
public class ScanInfoSendModel {

    private String content;
    private String timestamp;
    private String deviceId;

    public void setContent(String content) {
        this.content = content;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
