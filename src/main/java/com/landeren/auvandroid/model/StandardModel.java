/*
 * Mutable set of optional string fields, used both for parsed QR data and as a JSON body to post,
 * with toString producing the text to sign. Only action, code, order and user have getters; the
 * other fields are set only for sending.
 */
package com.landeren.auvandroid.model;

import java.util.List;

/**
 * 标准格式二维码数据，同时作为回调/日志上报的数据体
 */
public class StandardModel {

    private String action;
    private String code;
    private String order;
    private String user;
    private String device;
    /**
     * sign is kept out of toString, so the signature is computed over the other fields.
     */
    private String sign;
    private String timestamp;
    private String num;
    private String cellNo;
    private String resultCode;
    private String resultMsg;
    /**
     * orders is also left out of toString, so it never affects the signed text.
     */
    private List<OrdersModel> orders;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public void setCellNo(String cellNo) {
        this.cellNo = cellNo;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public void setOrders(List<OrdersModel> orders) {
        this.orders = orders;
    }

    /**
     * 签名原文：除 sign 外的非空字段，按键名升序拼成 key=value&key=value
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The keys are appended by hand in alphabetical order, so a new field must go in at its
        // sorted position. Example: action "take", code "12", user "" and the other fields null
        // give action=take&code=12.
        append(sb, "action", action);
        append(sb, "cellNo", cellNo);
        append(sb, "code", code);
        append(sb, "device", device);
        append(sb, "num", num);
        append(sb, "order", order);
        append(sb, "resultCode", resultCode);
        append(sb, "resultMsg", resultMsg);
        append(sb, "timestamp", timestamp);
        append(sb, "user", user);
        return sb.toString();
    }

    private static void append(StringBuilder sb, String key, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        // The separator goes only before the second and later pairs, so the text has no leading or
        // trailing &.
        if (sb.length() > 0) {
            sb.append('&');
        }
        sb.append(key).append('=').append(value);
    }
}
