/*
 * Logs each upload's outcome under the manager's log tag, labelled with the given text, and
 * changes no state.
 */
package com.dalvotec.lynn.sell.device;

import com.dalvotec.lynn.sell.util.FileLogger;
import com.dalvotec.lynn.sell.util.HttpRequestUtil;

/** 数据上传的结果，只记日志。 */
class DataUploadCallback implements HttpRequestUtil.HttpCallback {
    private final DeviceManager manager;
    /**
     * Only a log label: StatusUploadCallback passes the status JSON here instead of a URL.
     */
    private final String url;

    DataUploadCallback(DeviceManager manager, String url) {
        this.manager = manager;
        this.url = url;
    }

    @Override
    public void onSuccess(String response) {
        FileLogger.logIfEnabled(manager.logTag, "upload " + url + " response = " + response);
    }

    @Override
    public void onFailure() {
        FileLogger.logIfEnabled(manager.logTag, "upload " + url + " failed");
    }
}
