/*
 * Sends broadcasts through the application so the manifest's receivers handle them, then reads
 * what they started from Robolectric's shadows. AlarmReceiver is checked for the task tick, boot
 * and package replacement. CommandReceiver is checked for incoming SMS, built here as raw PDUs so
 * the receiver parses them the way it would parse real ones.
 */
package com.landeren.auvandroid.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;

import com.landeren.auvandroid.activity.WelcomeActivity;
import com.landeren.auvandroid.service.JobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** J18 (AlarmReceiver) and J19 (CommandReceiver), through broadcasts to the manifest's receivers. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent send(Intent intent) {
        // Idling the main looper runs the receivers before the started activity is read. The
        // result is null when none was started.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void alarmRestartsTheServiceBootAndUpdateStartTheApp() {
        // Clearing first makes the next started service the one the alarm caused.
        shadowOf(app).clearStartedServices(); // JobService, started by the application
        // The broadcast is addressed to the app's own package so that its receiver gets it.
        send(new Intent(AlarmReceiver.ACTION_TIME_TASK).setPackage(app.getPackageName()));
        assertEquals(JobService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Intent welcome = send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // The receiver starts the screen from a non-activity context, which needs the new-task
        // flag.
        assertTrue((welcome.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Robolectric registers manifest filters without their <data>, so this one is delivered by hand
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")));
        // A replacement of another package starts nothing, while a replacement of this app's own
        // package starts WelcomeActivity.
        assertNull(shadowOf(app).getNextStartedActivity());
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());

        // as the default home the system starts the app itself after boot
        ComponentName home = new ComponentName(app, WelcomeActivity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
        // Once WelcomeActivity is registered for the home filter, the boot broadcast starts
        // nothing.
        assertNull(send(new Intent(Intent.ACTION_BOOT_COMPLETED)));
    }

    /** A GSM SMS-DELIVER PDU from 13800000000, UCS-2 text, sent 2024-01-01 12:34:second. */
    private static byte[] pdu(String text, int second) {
        // Big-endian UTF-16 gives the two bytes per character that UCS-2 expects, so the
        // two-character greeting is 4 bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The seconds are written with their digits swapped: second 2 becomes 0x20 and second 13
        // becomes 0x31. The last byte is the body length in bytes.
        byte[] head = {0x00, 0x04, 0x0B, (byte) 0x91, 0x31, 0x08, 0x00, 0x00, 0x00, (byte) 0xF0, 0x00, 0x08,
                0x42, 0x10, 0x10, 0x21, 0x43, (byte) (second % 10 << 4 | second / 10), 0x00, (byte) body.length};
        out.write(head, 0, head.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    private void sms(String text, int second) {
        // The PDUs travel as an Object array of byte arrays under "pdus".
        send(new Intent(CommandReceiver.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[]{pdu(text, second)}));
    }

    @Test
    public void rebootSmsRebootsTheDeviceOncePerMessage() {
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // An ordinary text causes no reboot. The reboot text reboots once, the identical PDU sent
        // again is ignored, and the same text with a different second counts as a new message.
        sms("你好", 1);
        assertEquals(0, shadowOf(pm).getTimesRebooted());
        sms("请重启设备", 2);
        assertEquals(1, shadowOf(pm).getTimesRebooted());
        sms("请重启设备", 2); // the same message again
        assertEquals(1, shadowOf(pm).getTimesRebooted());
        sms("请重启设备", 3);
        assertEquals(2, shadowOf(pm).getTimesRebooted());
    }
}
