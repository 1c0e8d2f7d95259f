/*
 * Stores sim_customer from the SIM-card reply on the manager; a failure only logs.
 */
package com.dalvotec.lynn.sell.device;

import com.dalvotec.lynn.sell.util.FileLogger;
import com.dalvotec.lynn.sell.util.HttpRequestUtil;
import com.dalvotec.lynn.sell.util.JsonUtils;

/** SIM 卡的客户（sim_customer），随状态上报。 */
final class SimCardCallback implements HttpRequestUtil.HttpCallback {
    private final DeviceManager manager;

    SimCardCallback(DeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(String response) {
        String customer = JsonUtils.optString(JsonUtils.parseJsonObject(response), "sim_customer");
        // An empty or absent field keeps the previous value, so one bad reply does not blank a
        // known customer.
        if (!DeviceManager.isEmpty(customer)) {
            manager.simCustomer = customer;
        }
    }

    @Override
    public void onFailure() {
        // No retry here; NetworkStateListener asks again on each connect.
        FileLogger.logIfEnabled(manager.logTag, "getSimCardInfo failed");
    }
}
