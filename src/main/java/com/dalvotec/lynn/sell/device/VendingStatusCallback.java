/*
 * Passes the enable value from the status reply to onPowerEvent; replies without it change
 * nothing.
 */
package com.dalvotec.lynn.sell.device;

import com.dalvotec.lynn.sell.util.FileLogger;
import com.dalvotec.lynn.sell.util.HttpRequestUtil;
import com.dalvotec.lynn.sell.util.JsonUtils;

import org.json.JSONObject;

/** 平台记录的机器状态：带 enable 时按其锁定/解锁机器。 */
final class VendingStatusCallback implements HttpRequestUtil.HttpCallback {
    private final DeviceManager manager;

    VendingStatusCallback(DeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(String response) {
        JSONObject json = JsonUtils.parseJsonObject(response);
        // has() comes first, since optInt on a missing key would still return a value for
        // onPowerEvent to act on.
        if (json != null && json.has("enable")) {
            // Per PowerStateHandler, enable 0 locks the machine and 1 unlocks it.
            manager.onPowerEvent(JsonUtils.optInt(json, "enable"));
        }
    }

    @Override
    public void onFailure() {
        FileLogger.logIfEnabled(manager.logTag, "getVendingStatus failed");
    }
}
