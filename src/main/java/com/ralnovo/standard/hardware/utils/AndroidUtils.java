/*
 * Gives a new random (version 4) UUID in its 36-character hyphenated text form.
 */
package com.ralnovo.standard.hardware.utils;

import java.util.UUID;

public class AndroidUtils {

    /**
     * 生成唯一的请求ID
     */
    public static String getUUID() {
        return UUID.randomUUID().toString();
    }
}
