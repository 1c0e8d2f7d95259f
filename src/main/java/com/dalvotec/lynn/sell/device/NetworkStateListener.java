/*
 * Flips manager.netBroken on connectivity changes and starts or cancels the outage timers to
 * match.
 */
package com.dalvotec.lynn.sell.device;

import com.dalvotec.lynn.sell.broadcast.NetWorkConnectReceiver;

/** 网络连上：查询平台地址并上报/同步本机信息；网络断开：关闭 TCP，开始断网计时。 */
final class NetworkStateListener implements NetWorkConnectReceiver.NetworkListener {
    private final DeviceManager manager;

    NetworkStateListener(DeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onConnected() {
        // Cleared, with both timers cancelled, before any request, so no pending count or 4G retry
        // acts on a network that is back.
        manager.netBroken = false;
        manager.cancelNoCommTimer();
        manager.cancelRetryTimer();
        // The lookup leads through ServerIpCallback to the TCP connection.
        manager.getServerIp();
        manager.uploadMachineInfo();
        manager.uploadPowerData();
        manager.getDeviceDigitalInfo();
        manager.getVendingStatus();
        manager.getVendingControl();
        manager.getSimCardInfo();
    }

    @Override
    public void onDisconnected() {
        // Set before the TCP reset so a running RetryTask sees the outage.
        manager.netBroken = true;
        manager.resetTcp();
        manager.startNoCommTimer();
    }
}
