/*
 * Adapts DeviceManager's report listener to SerialOperation and forwards only the device id.
 */
package com.dalvotec.lynn.sell.serial;

import com.dalvotec.lynn.sell.device.DeviceManager;

/** 平台分配的设备号（onMessage）交给 SerialOperation 的监听；位置不往下传。 */
final class DeviceIdReportHandler implements DeviceManager.ReportListener {
    private final SerialOperation operation;

    DeviceIdReportHandler(SerialOperation operation) {
        this.operation = operation;
    }

    @Override
    public void onReport(float latitude, float longitude, String address) {
    }

    @Override
    public void onMessage(String deviceId) {
        // Goes through a static dispatcher that takes the operation; DeviceIdCallback triggers
        // this after saving the id.
        SerialOperation.dispatchDeviceId(operation, deviceId);
    }
}
