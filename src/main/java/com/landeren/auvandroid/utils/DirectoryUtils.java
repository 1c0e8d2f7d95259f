/*
 * Supplies the temp directory under SettingConfig.AUV_PATH_SDCARD_DIR.
 */
package com.landeren.auvandroid.utils;

import com.landeren.auvandroid.config.SettingConfig;

import java.io.File;

public class DirectoryUtils {

    /**
     * 临时文件目录（auv/temp，在 FileProvider 的 auv/ 路径下）
     */
    public static File getTempCacheDir() {
        File dir = new File(SettingConfig.AUV_PATH_SDCARD_DIR + "temp");
        // This runs on every call, so the folder is recreated if it was deleted; mkdirs also
        // creates missing parent folders.
        dir.mkdirs();
        return dir;
    }
}
