package com.landeren.auvandroid;

import android.os.Looper;

import com.landeren.auvandroid.activity.BaseActivity;
import com.landeren.auvandroid.stub.PlatformServer;
import com.ralnovo.sim.LockBoardSimulator;
import com.ralnovo.utils.MMKVUtils;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-ins a screen test runs against, started on this machine: the lock board simulator
 * (SiEn lock board without light, controlPanel 4) and the vendor platform with device AUV001.
 * The settings that name a server point at them.
 */
public class AppTestSupport {
    public static final String DEVICE = "AUV001";
    public static final String INIT_KEY = "123456";
    public static final int CELLS = 8;

    public final LockBoardSimulator board = new LockBoardSimulator(null, CELLS, 0);
    public final PlatformServer platform = new PlatformServer(0, CELLS);
    public String port;

    /** Starts both stand-ins, points serverUrl and the ping hosts at this machine and picks the board. */
    public AppTestSupport start() throws IOException {
        port = board.start();
        platform.addDevice(DEVICE, INIT_KEY);
        MMKVUtils mmkv = MMKVUtils.getInstance();
        mmkv.saveString("serverUrl", platform.start());
        mmkv.saveString("pingHost", "127.0.0.1");
        mmkv.saveString("pingIotHost", "127.0.0.1");
        mmkv.saveInt("controlPanel", 4);
        mmkv.saveString("serialPort", port);
        return this;
    }

    /**
     * Initialises the device from the platform as the app does when the platform asks for it
     * (BaseActivity.syncCellInfoListener with the stored deviceName and initKey): the cells and
     * the cabinet structure are stored, and the hardware restarts with them.
     */
    public void initDevice(BaseActivity activity) {
        MMKVUtils.getInstance().saveString("deviceName", DEVICE);
        MMKVUtils.getInstance().saveString("initKey", INIT_KEY);
        activity.syncCellInfoListener();
        waitFor(() -> !MMKVUtils.getInstance().getString("deviceInit", "").isEmpty());
    }

    public void stop() {
        if (BaseActivity.hardwareControlService != null) {
            BaseActivity.hardwareControlService.stop();
            BaseActivity.hardwareControlService = null;
        }
        platform.stop();
        board.stop();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
