/*
 * Each constant is one shared HardwareErrorCode instance, so setting a field on one changes it for
 * every holder.
 */
package com.ralnovo.standard.hardware.model;

/**
 * start() 的返回结果
 */
public class HardwareErrorConstant {

    public static final HardwareErrorCode ERROR_SUCCESS = new HardwareErrorCode(0, "成功");

    public static final HardwareErrorCode ERROR_SERVICE_STARTED = new HardwareErrorCode(1, "串口服务已启动");

    public static final HardwareErrorCode ERROR_HARDWARE_VERSION = new HardwareErrorCode(2, "不支持的硬件版本");
}
