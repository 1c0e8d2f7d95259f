/*
 * Runs JobService's start command directly, the way each alarm tick does, and checks three
 * results: the alarm it schedules, the heating and disinfection it switches on the simulated board
 * for tasks due now, and the reboot task it keeps in the database. It also checks
 * killSelfService's delayed relaunch. Tasks are written through GreenDao with the current minute
 * as their start or stop, so a single tick finds them due. Switching needs the hardware service
 * running, which the tests arrange by starting AppTestSupport, initialising the device and
 * building MainActivity first.
 */
package com.landeren.auvandroid.service;

import static com.landeren.auvandroid.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.recyclerview.widget.RecyclerView;

import com.landeren.auvandroid.AppTestSupport;
import com.landeren.auvandroid.R;
import com.landeren.auvandroid.activity.BaseActivity;
import com.landeren.auvandroid.activity.MainActivity;
import com.landeren.auvandroid.activity.TimeTaskActivity;
import com.landeren.auvandroid.model.TimeTaskModel;
import com.landeren.auvandroid.receiver.AlarmReceiver;
import com.landeren.auvandroid.utils.DateUtil;
import com.landeren.auvandroid.utils.GreenDaoHelper;
import com.ralnovo.utils.MMKVUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** J17 (JobService's tick) and J20 (killSelfService). */
@RunWith(RobolectricTestRunner.class)
public class JobServiceTest {

    /**
     * This is the id under which the service keeps its reboot task.
     */
    private static final long REBOOT_TASK = 999999999999999999L;
    private final AppTestSupport support = new AppTestSupport();
    private final Application app = RuntimeEnvironment.getApplication();
    private final GreenDaoHelper db = GreenDaoHelper.getInstance(app);

    @After
    public void tearDown() {
        support.stop();
    }

    /** The current minute, after waiting out the end of a minute so that a tick sees the same one. */
    private static String now() throws InterruptedException {
        // Inside the last four seconds of a minute, the helper sleeps until the next minute
        // begins. For example, at second 57 it returns the following minute, so the task time and
        // the tick agree.
        while (Calendar.getInstance().get(Calendar.SECOND) > 55) {
            Thread.sleep(500);
        }
        return DateUtil.getCurDate(DateUtil.TIME_FORMAT);
    }

    private TimeTaskModel task(String type, String start, String stop, String date) {
        // The null id lets the database assign one. The helper takes the last listed row as the
        // one just inserted, so later updates carry its id.
        TimeTaskModel task = new TimeTaskModel(null, type, start, stop, date, null);
        db.insertTimeTask(task);
        return db.getTimingList().get(db.getTimingList().size() - 1);
    }

    @Test
    public void tickSchedulesTheNextAlarmAndSwitchesTheTasksDueNow() throws Exception {
        support.start();
        MMKVUtils.getInstance().saveInt("controlPanel", 1); // the standard board heats and disinfects
        support.initDevice();
        Robolectric.buildActivity(MainActivity.class).setup(); // the home screen runs the hardware
        waitFor(() -> BaseActivity.hardwareControlService != null && BaseActivity.hardwareControlService.isStart());
        int[] days = {R.string.capital_sun, R.string.capital_one, R.string.capital_two, R.string.capital_three,
                R.string.capital_four, R.string.capital_five, R.string.capital_six};
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes days, where 0 is Sunday.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        String now = now();
        // This is a minute different from now, used for the end of each task that should not
        // trigger.
        String other = "00:00".equals(now) ? "00:01" : "00:00";
        // (today + 1) % 7 is tomorrow; on Saturday, 6 gives 0, which is Sunday. Disinfection is
        // therefore not due today.
        TimeTaskModel dis = task("2", now, other, app.getString(days[(today + 1) % 7])); // runs first
        // (today + 6) % 7 is yesterday. The list also includes today, so heating is due.
        TimeTaskModel heat = task("1", now, other, app.getString(days[(today + 6) % 7]) + "," + app.getString(days[today]));

        // The wall time is read before the service starts so that the expected delay can be
        // computed from it.
        long wall = System.currentTimeMillis();
        ServiceController<JobService> job = Robolectric.buildService(JobService.class).create().startCommand(0, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // the next tick is due at the start of the next minute, so late ticks cannot drift past one
        assertEquals(60000 - wall % 60000, alarm.triggerAtTime - SystemClock.elapsedRealtime(), 1000);
        // The alarm fires the tick action at AlarmReceiver, which starts JobService again, as the
        // receiver test shows.
        Intent tick = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.ACTION_TIME_TASK, tick.getAction());
        assertEquals(AlarmReceiver.class.getName(), tick.getComponent().getClassName());
        // Heating is switched on for every cell from the first to the last of board 1.
        waitFor(() -> support.board.cell(1, 1).heat && support.board.cell(1, AppTestSupport.CELLS).heat);
        assertFalse(support.board.cell(1, 1).disinfect); // tomorrow's task

        // next tick: heating stops now, disinfection every day starts now
        now = now();
        heat.setTaskStartTime(other);
        heat.setTaskStopTime(now);
        dis.setTaskDate(app.getString(R.string.every_day));
        dis.setTaskStartTime(now);
        // The changes go through the database because each tick reads the tasks from it.
        db.updateTimeTask(heat);
        db.updateTimeTask(dis);
        // A second start command acts as the next tick.
        job.startCommand(0, 2);
        waitFor(() -> !support.board.cell(1, 1).heat && support.board.cell(1, 1).disinfect);
    }

    /** The service keeps a daily 03:00 reboot task, hidden from the task list, that reboots through the host. */
    @Test
    public void rebootTaskIsAddedOnceHiddenFromTheListAndRebootsAtItsTime() throws Exception {
        // An ordinary task stored first shows that the list keeps it while hiding the reboot task.
        task("1", "08:00", "09:00", app.getString(R.string.every_day));
        // The service is created twice, yet the count below is 2, so the reboot task is added only
        // once.
        Robolectric.buildService(JobService.class).create().destroy();
        Robolectric.buildService(JobService.class).create();
        TimeTaskModel reboot = db.getTimeTaskById(REBOOT_TASK);
        assertEquals("0", reboot.getTaskType());
        assertEquals("03:00", reboot.getTaskStartTime());
        assertEquals(2, db.getTimingList().size());
        TimeTaskActivity list = Robolectric.buildActivity(TimeTaskActivity.class).setup().get();
        // The list shows only the ordinary task.
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.time_task_recylerview)).getAdapter().getItemCount());

        support.start().initDevice(); // a reboot task runs, like the others, while the hardware runs
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> BaseActivity.hardwareControlService != null);
        // Moving the reboot task to the current minute makes the next tick run it.
        reboot.setTaskStartTime(now());
        db.updateTimeTask(reboot);
        Robolectric.buildService(JobService.class).create().startCommand(0, 1);
        assertEquals(1, shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getTimesRebooted());
    }

    /** J20: killSelfService relaunches the named package after the delay it is given. */
    @Test
    public void killSelfServiceRelaunchesTheAppAfterTheGivenDelay() {
        // The extras give a delay of 5000 ms and the package to relaunch.
        Intent intent = new Intent(app, killSelfService.class).putExtra("Delayed", 5000L).putExtra("PackageName", app.getPackageName());
        ServiceController<killSelfService> service = Robolectric.buildService(killSelfService.class, intent).create().startCommand(0, 1);
        // Nothing has started at 4 s, and the launch intent starts at 5 s.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                shadowOf(app).getNextStartedActivity().getComponent());
        // After relaunching, the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // restarted by the system, it gets its intent again rather than none
        assertEquals(Service.START_REDELIVER_INTENT, service.get().onStartCommand(intent, 0, 2));
    }
}
