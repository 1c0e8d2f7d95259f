/*
 * Static debug and error wrappers over Android Log; String.valueOf turns a null message into the
 * text "null" instead of passing null on.
 */
package com.ralnovo.utils;

import android.util.Log;

/**
 * 硬件层日志，只输出到 Logcat
 */
public class AUVLogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
