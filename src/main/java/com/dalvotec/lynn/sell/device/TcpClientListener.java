/*
 * Routes TcpClient events to the manager.
 */
package com.dalvotec.lynn.sell.device;

/** TcpClient 的事件：连上后登记本机，收到的每行交给 parseTcpData，断开后 10 秒重连。 */
final class TcpClientListener {
    private final DeviceManager manager;

    TcpClientListener(DeviceManager manager) {
        this.manager = manager;
    }

    void onConnected() {
        // Cleared once a connection succeeds.
        manager.reconnectCount = 0;
        // Newline-terminated, matching the line framing the stream is read with.
        manager.sendTcp("{\"uid_data\":\"" + manager.uidData + "\",\"device_id\":\"" + manager.deviceId + "\"}\n");
    }

    void onReceive(String line) {
        // Stored before parsing, so tcpData holds the latest raw line.
        manager.tcpData = line;
        manager.parseTcpData(line);
    }

    void onDisconnected() {
        manager.reconnectTcp();
    }
}
