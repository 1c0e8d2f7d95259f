package com.ralnovo.can.hardware.model;

/**
 * 硬件异常(1000 锁线松动或锁故障, 1001 数据转接板通讯异常, 1002 单格控制板通讯异常, 1004 数据转接板离线, 1005 单格控制板离线)
 */
public class HardwareErrorCode extends BaseErrorModel {
}
