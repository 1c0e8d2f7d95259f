/*
 * Read-only holder for the device identity fields; it has getters only, so in the shown code its
 * values arrive through deserialisation and are never changed afterwards.
 */
package com.landeren.auvandroid.model;

/**
 * 阿里云物联网设备三元组（CIA）
 */
public class DeviceInfoModel extends BaseModel {

    private String productKey;
    private String deviceName;
    private String deviceSecret;
    private String appId;

    public String getProductKey() {
        return productKey;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceSecret() {
        return deviceSecret;
    }

    public String getAppId() {
        return appId;
    }
}
