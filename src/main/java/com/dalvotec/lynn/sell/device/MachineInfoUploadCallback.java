/*
 * Chains an upload to a read-back: success fetches machine info, failure only logs, so no
 * read-back follows a failed upload.
 */
package com.dalvotec.lynn.sell.device;

import com.dalvotec.lynn.sell.util.FileLogger;
import com.dalvotec.lynn.sell.util.HttpRequestUtil;

/** 机器信息上传后再向平台读取机器信息。 */
final class MachineInfoUploadCallback implements HttpRequestUtil.HttpCallback {
    private final DeviceManager manager;

    MachineInfoUploadCallback(DeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(String response) {
        // The upload response body itself is ignored.
        manager.getMachineInfo();
    }

    @Override
    public void onFailure() {
        FileLogger.logIfEnabled(manager.logTag, "uploadMachineInfo failed");
    }
}
