/*
 * Holds, as one shared array, the Android permission names the app requests at run time; no other
 * constants are defined here.
 */
package com.ralnovo.constant;

import android.Manifest;

public class Constants {

    /**
     * 运行时申请的权限：定位（BDMapUtils）、设备信息、外部存储（mmkv、日志）、短信指令（CommandReceiver）
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECEIVE_SMS
    };
}
