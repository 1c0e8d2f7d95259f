/*
 * Hooks for watching raw serial traffic in both directions as whole byte arrays.
 */
package com.dalvotec.lynn.sell.listener;

/**
 * 工厂监听：发出的 16 字节帧与收到的 25 字节帧
 */
public interface OnFactoryMonitorListener {
    void onSendBuffer(byte[] buffer);

    void onReceiveBuffer(byte[] buffer);
}
