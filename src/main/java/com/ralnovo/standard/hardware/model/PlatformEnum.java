package com.ralnovo.standard.hardware.model;

/**
 * The enum Platform enum.
 * <p>
 * 不同平台执行时，需要分开处理的，执行此enum
 */
public enum PlatformEnum {

    /**
     * The Un know.
     */
    UN_KNOW(0, "未知状态"),

    /**
     * The Plat py.
     */
    PLAT_PY(1, "PinYuan"),

    /**
     * The Plat tb.
     */
    PLAT_TB(2, "TianBu");

    // code, 不能和其它平台重复，并且需要不同的参数区分对待
    /**
     * The Code.
     */
    int code;

    /**
     * The Value.
     */
    String value;

    /**
     * Instantiates a new Platform enum.
     *
     * @param code  the code
     * @param value the value
     */
    PlatformEnum(int code, String value) {
        this.code = code;
        this.value = value;
    }

    /**
     * Get platform string.
     *
     * @param code the code
     * @return the string
     */
    public static String getPlatform(int code) {
        // Returns the value of the first constant whose code matches, so a duplicate code would
        // resolve to the earlier constant. Any unmatched code, and code 0, yields UN_KNOW's value,
        // never null.
        for (PlatformEnum platformEnum : PlatformEnum.values()) {
            if (code == platformEnum.code) {
                return platformEnum.value;
            }
        }
        return UN_KNOW.value;
    }
}
