/*
 * Read-only outer reply; unlike the listeners, which compare resultCode as text, this class keeps
 * it as an int.
 */
package com.landeren.auvandroid.model;

/**
 * 云平台返回的外层数据 {resultCode, resultMsg, resultData}
 */
public class ResultModel {

    private int resultCode;
    private String resultData;

    public int getResultCode() {
        return resultCode;
    }

    public String getResultData() {
        return resultData;
    }
}
