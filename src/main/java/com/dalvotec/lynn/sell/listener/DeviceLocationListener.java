package com.dalvotec.lynn.sell.listener;

/**
 * 设备位置监听 (只被保存，SDK 内没有回调)
 */
public interface DeviceLocationListener {
}
