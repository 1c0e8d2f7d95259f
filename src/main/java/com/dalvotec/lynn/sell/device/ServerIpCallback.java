/*
 * Turns the address reply into a connection attempt: a usable ip updates the manager and prefs,
 * and both success and failure end in connect().
 */
package com.dalvotec.lynn.sell.device;

import com.dalvotec.lynn.sell.util.HttpRequestUtil;
import com.dalvotec.lynn.sell.util.JsonUtils;
import com.dalvotec.lynn.sell.util.PrefsUtil;

import org.json.JSONObject;

/**
 * 平台 TCP 地址 {"ip":..,"port":..}（无 port 时保留原端口）：保存后连接；查询失败时用已保存的地址，
 * 没有地址则 10 秒后重试。
 */
final class ServerIpCallback implements HttpRequestUtil.HttpCallback {
    private final DeviceManager manager;

    ServerIpCallback(DeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(String response) {
        JSONObject json = JsonUtils.parseJsonObject(response);
        String ip = JsonUtils.optString(json, "ip");
        if (!DeviceManager.isEmpty(ip)) {
            manager.ip = ip;
            // A missing, zero or negative port keeps the current manager.port, so a reply with
            // only ip reuses the old port.
            manager.port = JsonUtils.optInt(json, "port") > 0 ? JsonUtils.optInt(json, "port") : manager.port;
            PrefsUtil.putString("ip", manager.ip);
            PrefsUtil.putInt("port", manager.port);
        }
        connect();
    }

    @Override
    public void onFailure() {
        // Falls back to whatever address the manager already holds.
        connect();
    }

    private void connect() {
        // With no address at all, ReconnectTask retries the lookup instead of connecting.
        if (DeviceManager.isEmpty(manager.ip)) {
            manager.startReconnectTimer();
        } else {
            manager.startTcpClient();
        }
    }
}
