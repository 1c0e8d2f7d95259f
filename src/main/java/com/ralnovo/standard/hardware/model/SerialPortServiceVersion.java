package com.ralnovo.standard.hardware.model;

/**
 * 串口协议版本：VERSION_1 → V3（每板1路），VERSION_2 → V6（多板多路），VERSION_3 → V5（翻转门）
 */
public enum SerialPortServiceVersion {
    VERSION_1,
    VERSION_2,
    VERSION_3
}
