package com.ralnovo.standard.hardware.utils;

import com.ralnovo.hardware.SiEnHardware.SiEnSerialPortUtils;

/**
 * 串口工具：与锁控板共用同一实现（打开/关闭串口、发送、读取线程、OnDataReceiveListener、getAllDevices）
 */
public class SerialPortUtils extends SiEnSerialPortUtils {
}
