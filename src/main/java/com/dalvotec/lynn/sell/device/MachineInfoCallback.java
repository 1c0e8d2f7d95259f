/*
 * Logs the machine-info reply or its failure; the body is not parsed and nothing changes.
 */
package com.dalvotec.lynn.sell.device;

import com.dalvotec.lynn.sell.util.FileLogger;
import com.dalvotec.lynn.sell.util.HttpRequestUtil;

/** 平台记录的机器信息，只记日志。 */
final class MachineInfoCallback implements HttpRequestUtil.HttpCallback {
    private final DeviceManager manager;

    MachineInfoCallback(DeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(String response) {
        // Reached after a successful upload through MachineInfoUploadCallback, so it shows what
        // the platform now holds.
        FileLogger.logIfEnabled(manager.logTag, "getMachineInfo response = " + response);
    }

    @Override
    public void onFailure() {
        FileLogger.logIfEnabled(manager.logTag, "getMachineInfo failed");
    }
}
