package com.landeren.auvandroid;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.landeren.auvandroid.activity.BaseActivity;
import com.landeren.auvandroid.model.CellStateModel;
import com.landeren.auvandroid.stub.PlatformServer;
import com.landeren.auvandroid.utils.GreenDaoHelper;
import com.landeren.auvandroid.utils.UIUtils;
import com.ralnovo.constant.Constants;
import com.ralnovo.sim.LockBoardSimulator;
import com.ralnovo.utils.MMKVUtils;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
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

    /** Starts both stand-ins, points serverUrl and the ping hosts at this machine, picks the board and grants the app's permissions. */
    public AppTestSupport start() throws IOException {
        port = board.start();
        platform.addDevice(DEVICE, INIT_KEY);
        MMKVUtils mmkv = MMKVUtils.getInstance();
        mmkv.saveString("serverUrl", platform.start());
        mmkv.saveString("pingHost", "127.0.0.1");
        mmkv.saveString("pingIotHost", "127.0.0.1");
        mmkv.saveInt("controlPanel", 4);
        mmkv.saveString("serialPort", port);
        grantPermissions();
        // the screens of earlier tests are never destroyed: drop their EventBus subscriptions
        TestApp.clear(EventBus.class, "defaultInstance");
        return this;
    }

    /** Grants the app's permissions as on the kiosk, so no screen asks for them (BaseActivity.checkPermissions); forgets the last tap. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.PERMISSIONS);
        resetFastClick();
    }

    /** Forgets the last tap (UIUtils.isFastClick): the clock starts anew in each test, the static does not. */
    public static void resetFastClick() {
        try {
            Field last = UIUtils.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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

    /** initDevice on a bare screen, before the screen under test is built (which starts the hardware). */
    public void initDevice() {
        initDevice(Robolectric.buildActivity(BaseActivity.class).setup().get());
    }

    public void stop() {
        if (BaseActivity.hardwareControlService != null) {
            BaseActivity.hardwareControlService.stop();
            BaseActivity.hardwareControlService = null;
        }
        platform.stop();
        board.stop();
    }

    /** Marks a cell of the local database as holding an order (code, order number, user). */
    public static void store(int cellNo, String code, String order, String user) {
        GreenDaoHelper dao = GreenDaoHelper.getInstance(RuntimeEnvironment.getApplication());
        CellStateModel cell = dao.getByCellNo(cellNo);
        cell.setCode(code);
        cell.setOrderNumber(order);
        cell.setUser(user);
        cell.setIsUse(1);
        dao.updateCellState(cell);
    }

    /** The bodies the platform stand-in received on device/log (the operation log), or on its hooks. */
    public List<String> received(boolean serviceLog) {
        return platform.received(serviceLog ? DEVICE : null);
    }

    /** The next screen the app started, skipping the runtime-permission requests (null: none). */
    public static Intent nextScreen(Activity activity) {
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) {
                return i;
            }
        }
        return null;
    }

    /** Makes the activity the top of the task list, as on a device (ServiceUtils.isForeground). */
    public static void onTop(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    /** Taps the on-screen keys key_0 … key_9 for each digit. */
    public static void type(Activity activity, String digits) {
        for (char c : digits.toCharArray()) {
            activity.findViewById(activity.getResources().getIdentifier("key_" + c, "id",
                    activity.getPackageName())).performClick();
        }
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
