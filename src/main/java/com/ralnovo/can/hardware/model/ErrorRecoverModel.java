package com.ralnovo.can.hardware.model;

/**
 * 硬件异常已恢复
 */
public class ErrorRecoverModel extends BaseErrorModel {
}
