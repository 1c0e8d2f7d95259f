/*
 * Drives AliYunIotUtils against a local IotPlatform stub. Service calls sent from the platform
 * must reach a recording HardwareService and come back as replies carrying the call's id and a
 * status code, and door results must be posted as properties. setUp clears the utils singleton and
 * saves the stub's address under "iotHost" before the instance is made and initialised, so each
 * test connects to its own stub. tearDown disconnects before stopping the stub. The second test
 * stops the stub first, to check how a connection that never succeeds is reported.
 */
package com.ralnovo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnovo.hardware.HardwareService;
import com.ralnovo.listener.LinkKitConnectListener;
import com.ralnovo.model.AUVCabinetCellStatus;
import com.ralnovo.stub.IotPlatform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AliYunIotUtilsTest {

    private IotPlatform platform;
    private AliYunIotUtils iot;

    /** The test's own hardware: records calls; an opened door reports its result as the boards do. */
    static class RecordingHardware extends HardwareService {
        /**
         * Synchronized because service calls append to it while the test thread reads it for the
         * final comparison.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        /**
         * Reports the door as opened through syncResult, which the utils post as the property
         * "<cell>_door" = 1; only cellNos[0] is used.
         */
        @Override public void openDoor(int... cellNos) { calls.add("openDoor " + cellNos[0]); syncResult(1, "_door", cellNos[0], true); }
        @Override public void openLight(int cellNo) { calls.add("openLight " + cellNo); }
        @Override public void closeHeating(int cellNo) { calls.add("closeHeating " + cellNo); }
        @Override public AUVCabinetCellStatus getCellStatus(int cellNo) {
            AUVCabinetCellStatus status = new AUVCabinetCellStatus();
            // Only cell 2 reports its lock open, so lockState answers 1_door = 0 and 2_door = 1.
            status.setCellLockOpen(cellNo == 2);
            return status;
        }
        @Override public Map<Integer, AUVCabinetCellStatus> getAllCellStatus() { return null; }
        @Override public void stop() { }
        @Override public boolean isStart() { return true; }
        @Override public void openAllDoor() { }
        @Override public void openHeating(int cellNo) { }
        @Override public void openAllHeating() { }
        @Override public void closeAllHeating() { }
        @Override public void closeLight(int cellNo) { }
        @Override public void openAllLight() { }
        @Override public void closeAllLight() { }
        @Override public void openDisinfect(int cellNo) { }
        @Override public void closeDisinfect(int cellNo) { }
        @Override public void openAllDisinfect() { }
        @Override public void closeAllDisinfect() { }
        @Override public void openIndicatorLight(int cellNo) { }
        @Override public void closeIndicatorLight(int cellNo) { }
        @Override public void openAllIndicatorLight() { }
        @Override public void closeAllIndicatorLight() { }
        @Override public void setOnHardwareEventListener(ResultListener resultListener) { }
        @Override public void showLog(LogListener logListener) { }
        @Override public void saveLog(boolean isSave) { }
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MMKVUtils.initialize(app);
        // Clears the singleton so getInstance below makes a fresh instance bound to this test's
        // stub.
        Field f = AliYunIotUtils.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        platform = new IotPlatform(0);
        MMKVUtils.getInstance().saveString("iotHost", "127.0.0.1:" + platform.getPort());
        iot = AliYunIotUtils.getInstance(app);
        iot.init(app, "dev1", "pk1", "secret1");
    }

    @After
    public void tearDown() {
        iot.disConnect();
        platform.stop();
    }

    private static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    @Test
    public void serviceCallsReachHardwareAndResultsArePosted() throws Exception {
        RecordingHardware hardware = new RecordingHardware();
        iot.setHardwareService(hardware);
        boolean[] connected = new boolean[1];
        int[] syncs = new int[1];
        iot.setIotConnectListener(success -> connected[0] = success);
        iot.setOnSyncCellInfoListener(() -> syncs[0]++);
        iot.connectAliYun(3, 1, false);
        // Waits up to 100 passes of 50 ms, about 5 s, idling the main looper on each pass so
        // callbacks posted there can run.
        for (int i = 0; i < 100 && !connected[0]; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(connected[0]);

        // 开门 -> 硬件开门 -> 结果作为属性上报
        String id = platform.call("pk1", "dev1", "openDoor", "{\"commandList\":\"2\"}");
        // The door result from RecordingHardware.openDoor arrives as a property post for cell 2
        // before the service reply, which carries the id the platform returned and code 200.
        JsonObject post = json(platform.poll("/sys/pk1/dev1/thing/event/property/post", 5000));
        assertEquals("thing.event.property.post", post.get("method").getAsString());
        assertEquals(1, post.getAsJsonObject("params").get("2_door").getAsInt());
        JsonObject reply = json(platform.poll("/sys/pk1/dev1/thing/service/openDoor_reply", 5000));
        assertEquals(id, reply.get("id").getAsString());
        assertEquals(200, reply.get("code").getAsInt());

        // The commandList "3, 4" has a space after the comma, yet it yields openLight 3 and
        // openLight 4, so blanks around entries are tolerated.
        platform.call("pk1", "dev1", "openLight", "{\"commandList\":\"3, 4\"}");
        platform.call("pk1", "dev1", "closeHeating", "{\"commandList\":\"5\"}");
        assertEquals(200, json(platform.poll("openLight_reply", 5000)).get("code").getAsInt());
        assertEquals(200, json(platform.poll("closeHeating_reply", 5000)).get("code").getAsInt());
        // Hardware calls appear in the order the services were sent.
        assertEquals(Arrays.asList("openDoor 2", "openLight 3", "openLight 4", "closeHeating 5"), hardware.calls);

        // 门锁状态在回复的 data 中
        platform.call("pk1", "dev1", "lockState", "{\"commandList\":\"1,2\"}");
        // Lock states are read from getCellStatus and returned in the reply's data, not posted as
        // properties.
        JsonObject data = json(platform.poll("lockState_reply", 5000)).getAsJsonObject("data");
        assertEquals(0, data.get("1_door").getAsInt());
        assertEquals(1, data.get("2_door").getAsInt());

        // 未知服务、缺少 commandList：失败回复
        platform.call("pk1", "dev1", "reboot", "{\"commandList\":\"1\"}");
        // An unknown service name gets code 500.
        assertEquals(500, json(platform.poll("reboot_reply", 5000)).get("code").getAsInt());
        platform.call("pk1", "dev1", "openLight", "{}");
        // A known service without commandList also gets 500.
        assertEquals(500, json(platform.poll("openLight_reply", 5000)).get("code").getAsInt());

        // 同步格口信息在主线程回调
        platform.call("pk1", "dev1", "syncCellInfo", "{}");
        // The reply comes first; the sync listener runs only once the main looper is idled.
        assertEquals(200, json(platform.poll("syncCellInfo_reply", 5000)).get("code").getAsInt());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, syncs[0]);
    }

    @Test
    public void failedConnectIsReportedAfterTheRetries() throws Exception {
        // With the stub stopped first, every connect attempt fails.
        platform.stop();
        // Starts as true, so the assertion below shows the listener was called with false.
        boolean[] result = {true};
        int[] errors = new int[1];
        iot.setIotConnectListener(success -> result[0] = success);
        iot.setLinkKitConnectListener(new LinkKitConnectListener() {
            @Override public void onConnectSuccess() { }
            @Override public void onError(int errorCode, String errorMsg) { errors[0]++; }
        });
        iot.connectAliYun(2, 0, false);
        // Waits until the error listener fires; the assertion then checks it fired only once
        // across all attempts.
        for (int i = 0; i < 100 && errors[0] == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(result[0]);
        assertEquals(1, errors[0]);
        assertFalse(iot.isConnected());
    }
}
