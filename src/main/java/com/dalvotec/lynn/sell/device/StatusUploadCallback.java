/*
 * Reuses DataUploadCallback's logging with the status JSON as the label.
 */
package com.dalvotec.lynn.sell.device;

/** 状态上传的结果，只记日志。 */
final class StatusUploadCallback extends DataUploadCallback {

    StatusUploadCallback(DeviceManager manager, String json) {
        super(manager, "status " + json);
    }
}
