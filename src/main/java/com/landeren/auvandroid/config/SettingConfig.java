/*
 * Shared constants: directories under external storage, log and password file naming, and the
 * strings sent to the cloud for cell control and locking. The paths are fixed when the class first
 * loads.
 */
package com.landeren.auvandroid.config;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SettingConfig {
    // 外部存储 auv 目录，目录常量都以分隔符结尾，调用处直接拼接文件名
    public static final String AUV_PATH_SDCARD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "auv" + File.separator;
    /**
     * Built from AUV_PATH_SDCARD_DIR, so each subdirectory also ends in a separator; the log
     * directory is the storage root plus auv/log/.
     */
    public static final String AUV_LOG_PATH_SDCARD_DIR = AUV_PATH_SDCARD_DIR + "log" + File.separator;
    public static final String AUV_PASS_PATH_SDCARD_DIR = AUV_PATH_SDCARD_DIR + "pass" + File.separator;
    public static final String AUV_UPDATE_PATH_SDCARD_DIR = AUV_PATH_SDCARD_DIR + "update" + File.separator;

    // 日志文件名：日期 + "_" + deviceName + AUV_LOG_NAME
    public static final SimpleDateFormat AUV_LOG_FILE_SDF = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final String AUV_LOG_NAME = ".log";
    /**
     * A bare file name with no directory part.
     */
    public static final String AUV_PASS_NAME = "password.txt";

    // 云端批量控制格子的 controlType（HttpRequest.cellBatchOperation）
    public static final String DOOR_OPEN = "openDoor";
    /**
     * Light, warm and disinfect come as start/stop pairs; the door has only an open value.
     */
    public static final String LIGHT_OPEN = "openLight";
    public static final String LIGHT_CLOSE = "closeLight";
    public static final String WARM_START = "startWarm";
    public static final String WARM_STOP = "stopWarm";
    public static final String DISINFECT_START = "startDisinfect";
    public static final String DISINFECT_STOP = "stopDisinfect";

    // 云端锁格/解锁的 state（HttpRequest.cellStruct），与格子的 lockOpen 相同：1 锁定，0 解锁
    public static final String LOCK = "1";
    /**
     * Strings, so the request carries the text 1 or 0, not a number.
     */
    public static final String UNLOCK = "0";
}
