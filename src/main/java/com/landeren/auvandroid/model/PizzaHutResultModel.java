/*
 * Read-only reply that holds only an error message, exposed through getErrorMsg.
 */
package com.landeren.auvandroid.model;

/**
 * 第三方结果回调的返回（customType 101）
 */
public class PizzaHutResultModel {

    private String errorMsg;

    public String getErrorMsg() {
        return errorMsg;
    }
}
