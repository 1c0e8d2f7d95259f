/*
 * Plain holder of six string fields for a take request: a device id, a code, a cell id and alias,
 * a shop order id and an order app id. Each getter returns what its setter last stored, or null if
 * the setter never ran. It does not extend BaseModel, so unlike the model classes that do, it is
 * not Serializable.
 */
package com.landeren.auvandroid.model;

public class TakeApiModel {
    private String deviceId;
    private String code;
    private String cellId;
    private String cellAlias;
    private String shopOrderId;
    private String orderAppId;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCellId() {
        return cellId;
    }

    public void setCellId(String cellId) {
        this.cellId = cellId;
    }

    public String getCellAlias() {
        return cellAlias;
    }

    public void setCellAlias(String cellAlias) {
        this.cellAlias = cellAlias;
    }

    public String getShopOrderId() {
        return shopOrderId;
    }

    public void setShopOrderId(String shopOrderId) {
        this.shopOrderId = shopOrderId;
    }

    public String getOrderAppId() {
        return orderAppId;
    }

    public void setOrderAppId(String orderAppId) {
        this.orderAppId = orderAppId;
    }
}
