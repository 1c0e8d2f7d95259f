/*
 * Write-only request body: it has setters but no getters, so its fields leave the object only
 * through serialisation when HttpRequest.createOrder or addCell posts it. amount is a String while
 * payType is an int.
 */
package com.landeren.auvandroid.model;

/**
 * 云端创建订单/加格口的请求
 */
public class CreateOrderModel {

    private String deviceId;
    private String deviceName;
    private String type;
    private String ending;
    private int payType;
    private String amount;
    private String shopOrderId;
    private String fid;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setEnding(String ending) {
        this.ending = ending;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setShopOrderId(String shopOrderId) {
        this.shopOrderId = shopOrderId;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }
}
