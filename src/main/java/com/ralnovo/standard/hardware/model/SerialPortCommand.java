package com.ralnovo.standard.hardware.model;

/**
 * 串口请求的指令类型
 */
public enum SerialPortCommand {
    // 检查控制板是否在线
    COMMAND_CHECK_HARDWARE,
    // 设置控制板的格子数量
    COMMAND_SET_BOARD_CELL_COUNT,
    // 读取单个格子门状态
    COMMAND_READ_DOOR_STATUS,
    // 读取多个格子门状态
    COMMAND_READ_ALL_DOOR_STATUS,
    // 柜门控制
    COMMAND_CONTROL_DOOR,
    // 主灯控制
    COMMAND_CONTROL_LIGHT,
    // 消毒灯控制
    COMMAND_CONTROL_DISINFECT_LIGHT,
    // 加热装置控制
    COMMAND_CONTROL_HEATING,
    // 指示灯控制
    COMMAND_CONTROL_INDICATOR_LIGHT,
    // 检查异常（开）
    COMMAND_CHECK_EXCEPTION_OPEN,
    // 检查异常（关）
    COMMAND_CHECK_EXCEPTION_CLOSE
}
