/*
 * This reply has getters only, so its three fields are filled by deserialisation and read by the
 * caller.
 */
package com.landeren.auvandroid.model;

/**
 * 扫码回调的返回：msgBox 为 true 时弹出 title/msg 提示框
 */
public class ScanInfoResultModel {

    private boolean msgBox;
    private String title;
    private String msg;

    public boolean isMsgBox() {
        return msgBox;
    }

    public String getTitle() {
        return title;
    }

    public String getMsg() {
        return msg;
    }
}
