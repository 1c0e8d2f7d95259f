package com.ralnovo.can.hardware.model;

/**
 * CAN 柜格子状态的种类，对应 25 字节状态帧中每格状态字节的各位
 */
public enum SerialPortCommand {
    // 门锁 (bit 0)
    COMMAND_CONTROL_DOOR,
    // 照明灯 (bit 1)
    COMMAND_CONTROL_LIGHT,
    // 加热 (bit 3)
    COMMAND_CONTROL_HEATING,
    // 消毒灯 (bit 2)
    COMMAND_CONTROL_DISINFECT_LIGHT,
    // 有货 (bit 4)
    COMMAND_CONTROL_GOODS_EXITS,
    // 制冷 (温度字节 bit 7)
    COMMAND_CONTROL_COLD
}
