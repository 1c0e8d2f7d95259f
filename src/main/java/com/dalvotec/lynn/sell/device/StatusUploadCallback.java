package com.dalvotec.lynn.sell.device;

import com.dalvotec.lynn.sell.util.FileLogger;
import com.dalvotec.lynn.sell.util.HttpRequestUtil;

/** 状态上传的结果，只记日志。 */
final class StatusUploadCallback implements HttpRequestUtil.HttpCallback {
    private final DeviceManager manager;
    private final String json;

    StatusUploadCallback(DeviceManager manager, String json) {
        this.manager = manager;
        this.json = json;
    }

    @Override
    public void onSuccess(String response) {
        FileLogger.logIfEnabled(manager.logTag, "uploadStatus " + json + " response = " + response);
    }

    @Override
    public void onFailure() {
        FileLogger.logIfEnabled(manager.logTag, "uploadStatus " + json + " failed");
    }
}
