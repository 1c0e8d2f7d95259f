/*
 * Handles the device-id reply: a non-empty device_id goes to the manager, then to prefs, then to
 * the report listener; a failure is only logged.
 */
package com.dalvotec.lynn.sell.device;

import com.dalvotec.lynn.sell.util.FileLogger;
import com.dalvotec.lynn.sell.util.HttpRequestUtil;
import com.dalvotec.lynn.sell.util.JsonUtils;
import com.dalvotec.lynn.sell.util.PrefsUtil;

/** 平台分配的设备号：保存（device_id_sdk）并交给 reportListener.onMessage。 */
final class DeviceIdCallback implements HttpRequestUtil.HttpCallback {
    private final DeviceManager manager;

    DeviceIdCallback(DeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(String response) {
        String id = JsonUtils.optString(JsonUtils.parseJsonObject(response), "device_id");
        // An unusable reply leaves the old id in place and notifies nobody.
        if (DeviceManager.isEmpty(id)) {
            return;
        }
        // Set first, so the listener and the TCP login in TcpClientListener.onConnected both see
        // the new id.
        manager.deviceId = id;
        PrefsUtil.putString("device_id_sdk", id);
        if (manager.reportListener != null) {
            manager.reportListener.onMessage(id);
        }
    }

    @Override
    public void onFailure() {
        FileLogger.logIfEnabled(manager.logTag, "getDeviceDigitalInfo failed");
    }
}
