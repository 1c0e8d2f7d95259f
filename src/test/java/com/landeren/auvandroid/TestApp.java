package com.landeren.auvandroid;

import com.landeren.auvandroid.activity.BaseActivity;
import com.landeren.auvandroid.utils.GreenDaoHelper;
import com.ralnovo.hardware.InitHardwareService;
import com.ralnovo.standard.hardware.HardwareControlService;
import com.ralnovo.utils.AliYunIotUtils;
import com.ralnovo.utils.MMKVUtils;

import java.lang.reflect.Field;

/**
 * The application of every Robolectric test (robolectric.properties). A process runs
 * AUVApplication.onCreate once; Robolectric gives each test a new application in the same JVM, so the
 * singletons the previous test left (application, MMKV, database, IoT client, hardware, the crash
 * handler that would end the process) are dropped first and AUVApplication then initialises the app
 * as it does at a process start.
 */
public class TestApp extends AUVApplication {

    @Override
    public void onCreate() {
        Thread.setDefaultUncaughtExceptionHandler(null);
        if (BaseActivity.hardwareControlService != null) {
            BaseActivity.hardwareControlService.stop();
            BaseActivity.hardwareControlService = null;
        }
        InitHardwareService.stop();
        AliYunIotUtils iot = (AliYunIotUtils) clear(AliYunIotUtils.class, "instance");
        if (iot != null) {
            iot.disConnect();
        }
        GreenDaoHelper dao = (GreenDaoHelper) clear(GreenDaoHelper.class, "instance");
        if (dao != null) {
            dao.close();
        }
        clear(HardwareControlService.class, "instance");
        clear(MMKVUtils.class, "instance");
        clear(AUVApplication.class, "mInstance");
        super.onCreate();
    }

    /** Sets a static field to null and returns what it held. */
    public static Object clear(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            Object old = f.get(null);
            f.set(null, null);
            return old;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
