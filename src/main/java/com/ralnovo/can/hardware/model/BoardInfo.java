package com.ralnovo.can.hardware.model;

/**
 * CAN 柜的板号(从1开始)及格子数量；与标准板的 BoardInfo 字段相同
 */
public class BoardInfo extends com.ralnovo.standard.hardware.model.BoardInfo {
}
