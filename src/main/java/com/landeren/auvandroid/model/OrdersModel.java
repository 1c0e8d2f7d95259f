/*
 * One entry in StandardModel.orders; only order can be read back, while code and user are set only
 * for the outgoing body.
 */
package com.landeren.auvandroid.model;

/**
 * 取餐上报中的一个订单
 */
public class OrdersModel {

    private String order;
    private String code;
    private String user;

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
