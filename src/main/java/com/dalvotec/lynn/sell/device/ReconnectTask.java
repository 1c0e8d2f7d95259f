/*
 * Chooses the next reconnection step from the manager's stored address each time it runs.
 */
package com.dalvotec.lynn.sell.device;

import java.util.TimerTask;

/** 重连：还没有平台地址时先查询地址，否则连接 TCP（已有连接时 startTcpClient 什么也不做）。 */
final class ReconnectTask extends TimerTask {
    private final DeviceManager manager;

    ReconnectTask(DeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // No address means lookup must come first; ServerIpCallback restarts this timer if it
        // still gets none.
        if (DeviceManager.isEmpty(manager.ip)) {
            manager.getServerIp();
        } else {
            manager.startTcpClient();
        }
    }
}
