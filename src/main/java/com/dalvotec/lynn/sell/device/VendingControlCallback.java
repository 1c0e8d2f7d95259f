/*
 * Feeds the control reply into the same parser as TCP pushes; NetworkStateListener requests it on
 * each connect.
 */
package com.dalvotec.lynn.sell.device;

import com.dalvotec.lynn.sell.util.FileLogger;
import com.dalvotec.lynn.sell.util.HttpRequestUtil;

/** 平台的控制命令（与 TCP 推送同一格式），交给 parseTcpData 执行。 */
final class VendingControlCallback implements HttpRequestUtil.HttpCallback {
    private final DeviceManager manager;

    VendingControlCallback(DeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(String response) {
        // Unlike TcpClientListener.onReceive, this path does not update tcpData or trim the body.
        manager.parseTcpData(response);
    }

    @Override
    public void onFailure() {
        FileLogger.logIfEnabled(manager.logTag, "getVendingControl failed");
    }
}
