/*
 * Robolectric tests driving DeviceManager against a local VendingPlatform. One follows the path
 * from a connectivity broadcast to address lookup, TCP registration and pushed power commands; the
 * other checks JSON escaping and empty bodies on HTTP uploads. Each test starts the platform,
 * points the MMKV hosts at its URL and waits for asynchronous results by polling.
 */
package com.dalvotec.lynn.sell.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dalvotec.lynn.sell.util.HttpRequestUtil;
import com.dalvotec.stub.VendingPlatform;
import com.ralnovo.utils.MMKVUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    private final VendingPlatform platform = new VendingPlatform(0, 0);
    private DeviceManager manager;

    /**
     * Closes the TCP client and the reconnect timer before stopping the platform, so no client
     * thread keeps retrying into the next test.
     */
    @After
    public void tearDown() throws Exception {
        if (manager != null && manager.tcpClient != null) {
            manager.tcpClient.close();
        }
        if (manager != null) {
            manager.cancelReconnectTimer();
        }
        platform.stop();
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds in all, then checks once more so that a
     * timeout fails on the assertion.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /** 网络连上（粘性广播）-> 向平台查询 TCP 地址 -> 连接并登记 -> 平台推送的 enable 命令到达 PowerListener。 */
    @Test
    public void connectsToPushedAddressAndTakesCommands() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = platform.start();
        MMKVUtils.initialize(app);
        MMKVUtils.getInstance().saveString("vendingDataHost", url);
        MMKVUtils.getInstance().saveString("vendingRootHost", url);
        // Android keeps the connectivity broadcast sticky and hands it to the receiver at registration
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // Sent before DeviceManager is built so that its receiver gets the sticky intent as soon
        // as it registers.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo()));
        manager = new DeviceManager(app, "");
        List<String> power = new CopyOnWriteArrayList<>();
        manager.setPowerListener(new DeviceManager.PowerListener() {
            @Override public void onPowerOn() { power.add("on"); }
            @Override public void onPowerOff() { power.add("off"); }
        });

        // Runs the queued main-looper work, including delivery of the sticky broadcast that starts
        // the address lookup.
        shadowOf(Looper.getMainLooper()).idle();

        await(() -> !platform.received.isEmpty());
        // The first TCP message is the registration and must begin with the uid_data field.
        assertTrue(platform.received.get(0), platform.received.get(0).startsWith("{\"uid_data\":\"0000000000000001\""));
        assertEquals("127.0.0.1", manager.ip);
        assertTrue(platform.requests.stream().anyMatch(r -> r.startsWith("GET /server/comm/ip")));

        // The platform's enable 0 is expected to become onPowerOn and enable 1 onPowerOff,
        // whichever of the two request paths carries it.
        platform.push("{\"request\":\"/device/vending/control/push\",\"enable\":0}");
        await(() -> power.contains("on"));
        platform.push("{\"request\":\"/device/control/push\",\"enable\":1}");
        await(() -> power.contains("off"));
        // Awaited, since the device id is set asynchronously.
        await(() -> "000001".equals(manager.getDeviceId()));
    }

    /** 状态上传的 JSON 带着含引号的文字原样到达平台；空参数上传 {} */
    @Test
    public void uploadsCarryQuotedTextAndEmptyParameters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = platform.start();
        MMKVUtils.initialize(app);
        MMKVUtils.getInstance().saveString("vendingDataHost", url);
        manager = new DeviceManager(app, "");
        // The embedded quotes must reach the platform escaped as \" inside the JSON string.
        manager.simCustomer = "Shop \"North\"";
        manager.uploadDeviceInfo();
        // A null body is expected to post as {}.
        HttpRequestUtil.getInstance().postJson(url + "/device/vending/status/upload", null, null);

        await(() -> platform.requests.size() >= 2);
        assertTrue(platform.requests.toString(), platform.requests.stream()
                .anyMatch(r -> r.contains("\"sim_customer\":\"Shop \\\"North\\\"\"")));
        assertTrue(platform.requests.toString(), platform.requests.contains("POST /device/vending/status/upload {}"));
    }
}
