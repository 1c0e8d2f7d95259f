package com.ralnovo.annotation;

/**
 * 控制板型号，InitHardwareService 据此选择硬件实现（设置项 controlPanel：1 标准版，3 锁控板带灯，4 锁控板不带灯，其他 CAN）。
 */
public enum PlatformEnum {

    /**标准版板子(包括普通锁（售货机锁）)*/
    STANDARD_BOARD,
    /**锁控板，带灯*/
    LOCK_CONTROL_BOARD_HASLIGHT,
    /**锁控板，不带灯*/
    LOCK_CONTROL_BOARD_NOLIGHT,
    /**ECAN盒子 / ECAN控制板*/
    CAN_BOARD
}
