/*
 * Checks that restarting the app goes through killSelfService, which then starts WelcomeActivity
 * after a delay, and that rebooting the device is a single PowerManager reboot.
 */
package com.ralnovo.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.landeren.auvandroid.service.killSelfService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void rebootAppAndDeviceGoThroughTheHost() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices(); // JobService, started by the application
        NetworkUtils.getInstance(app).rebootApp();
        // With earlier started services cleared, the next started service must be the
        // killSelfService asked for by rebootApp.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(killSelfService.class.getName(), service.getComponent().getClassName());
        // killSelfService 延时后打开本应用的启动页
        Robolectric.buildService(killSelfService.class, service).create().startCommand(0, 1);
        // Advances the main looper by 1 s so the delayed start of the welcome page runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("com.landeren.auvandroid.activity.WelcomeActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Utils.rebootDevice();
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Robolectric counts the reboot instead of restarting anything.
        assertEquals(1, shadowOf(pm).getTimesRebooted());
    }
}
