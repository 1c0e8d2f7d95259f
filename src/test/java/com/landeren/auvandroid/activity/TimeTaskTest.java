/*
 * Exercises the timed-task screens. TimeTaskActivity lists the tasks stored in GreenDao,
 * EditTaskActivity adds or edits one task, and two picker dialogs set times. A test moves to the
 * editor by building EditTaskActivity from the intent the list screen last started, so the extras
 * arrive just as they do in the app. Results are checked in the views and in the database, which
 * the list reloads on resume. Input checks are verified through the toasts the editor shows.
 */
package com.landeren.auvandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.model.TimeTaskModel;
import com.landeren.auvandroid.utils.GreenDaoHelper;
import com.landeren.auvandroid.view.dialog.PickerTimeDialog;
import com.landeren.auvandroid.view.dialog.TaskTimePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** J16: the timed-task list and the add / edit screen with its time picker. */
@RunWith(RobolectricTestRunner.class)
public class TimeTaskTest {

    /**
     * These are the seven day checkboxes. Checking all of them saves the date as every_day, as the
     * edit test shows.
     */
    private static final int[] DAYS = {R.id.one_checkbox, R.id.two_checkbox, R.id.three_checkbox, R.id.four_checkbox,
            R.id.five_checkbox, R.id.six_checkbox, R.id.seven_checkbox};

    private static EditTaskActivity openEdit(Activity from) {
        // This needs a screen to have been started first, because it is built from the intent that
        // was last started.
        return Robolectric.buildActivity(EditTaskActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static void setText(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<TimeTaskModel> tasks(Activity a) {
        // Reads straight from the database rather than from the list, so it sees a save before the
        // list refreshes.
        return GreenDaoHelper.getInstance(a).getTimingList();
    }

    /** The first row of the list after onResume refreshed it. */
    private static View firstRow(ActivityController<TimeTaskActivity> list) {
        // Pausing and resuming makes the list reload in onResume, and idling runs the work that
        // reload posted.
        list.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = list.get().findViewById(R.id.time_task_recylerview);
        // A RecyclerView creates no rows until it is measured and laid out. An exact 800 by 800
        // size gives it room for the first row.
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 800, 800);
        return rv.getChildAt(0);
    }

    @Test
    public void addEditAndDeleteATaskThroughTheListAndTheTimePicker() {
        ActivityController<TimeTaskActivity> list = Robolectric.buildActivity(TimeTaskActivity.class).setup();
        list.get().findViewById(R.id.right_textview).performClick();
        EditTaskActivity add = openEdit(list.get());
        assertEquals(add.getString(R.string.add_time_task), text(add, R.id.title_textview));
        ((CheckBox) add.findViewById(R.id.one_checkbox)).setChecked(true);
        ((CheckBox) add.findViewById(R.id.three_checkbox)).setChecked(true);
        // the picker opens on 01:00; one row up on the hour column is midnight
        setText(add, R.id.start_time_textview, "01:00");
        add.findViewById(R.id.start_time_textview).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        View hours = picker.findViewById(R.id.hour_picker);
        // Idling lets the picker lay out, so the touch maths below works from its real height.
        shadowOf(Looper.getMainLooper()).idle();
        // The gesture presses at the middle of the hour column, then moves and releases lower
        // down. For a 500-pixel column, dy is 500 / 5 * 0.75 = 75 pixels.
        float y = hours.getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            float dy = action == MotionEvent.ACTION_DOWN ? 0 : hours.getHeight() / 5f * 0.75f;
            hours.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y + dy, 0));
        }
        picker.findViewById(R.id.btn_positive_custom_dialog).performClick();
        // Confirming the picker writes the chosen hour back, which is midnight after starting from
        // 01:00.
        assertEquals("00:00", text(add, R.id.start_time_textview));
        setText(add, R.id.stop_time_textview, "06:30");
        add.findViewById(R.id.add_task_textview).performClick();
        // A valid task closes the editor.
        assertTrue(add.isFinishing());
        TimeTaskModel task = tasks(add).get(0);
        // No type radio was touched, so the task is saved as type "1".
        assertEquals("1", task.getTaskType());
        assertEquals("00:00-06:30", task.getTaskStartTime() + "-" + task.getTaskStopTime());
        // The checked days are joined with a comma in checkbox order.
        assertEquals(add.getString(R.string.capital_one) + "," + add.getString(R.string.capital_three), task.getTaskDate());

        // a row opens the task for editing: disinfection, every day
        View row = firstRow(list);
        // The row shows the stored date string unchanged.
        assertEquals(task.getTaskDate(), ((TextView) row.findViewById(R.id.task_date_textview)).getText().toString());
        // Clicking a row starts the editor with that task, so the editor opens on its saved
        // values.
        row.findViewById(R.id.item_task_layout).performClick();
        EditTaskActivity edit = openEdit(list.get());
        assertEquals(edit.getString(R.string.edit_time_task), text(edit, R.id.title_textview));
        assertEquals("00:00", text(edit, R.id.start_time_textview));
        assertTrue(((CheckBox) edit.findViewById(R.id.three_checkbox)).isChecked());
        assertFalse(((CheckBox) edit.findViewById(R.id.two_checkbox)).isChecked());
        // Choosing disinfection saves the task as type "2".
        edit.findViewById(R.id.dis_radio).performClick();
        for (int day : DAYS) {
            ((CheckBox) edit.findViewById(day)).setChecked(true);
        }
        edit.findViewById(R.id.add_task_textview).performClick();
        // Editing updates the same row instead of adding one, so the count stays 1.
        assertEquals(1, tasks(edit).size());
        assertEquals("2", tasks(edit).get(0).getTaskType());
        assertEquals(edit.getString(R.string.every_day), tasks(edit).get(0).getTaskDate());

        // delete after confirming
        firstRow(list).findViewById(R.id.task_manage_textview).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive_custom_dialog).performClick();
        assertTrue(tasks(edit).isEmpty());
        // The adapter is emptied at once, without a resume.
        assertEquals(0, ((RecyclerView) list.get().findViewById(R.id.time_task_recylerview)).getAdapter().getItemCount());
    }

    /** A picker built without a preset gives back the time it shows; one built with a time shows that time. */
    @Test
    public void pickersGiveBackTheTimeTheyShow() {
        Activity activity = Robolectric.buildActivity(EditTaskActivity.class).setup().get();
        // A one-element array lets the lambda pass the picked time back out.
        String[] picked = new String[1];
        PickerTimeDialog picker = new PickerTimeDialog(activity, "", true, (ok, time) -> picked[0] = time);
        picker.show();
        picker.findViewById(R.id.btn_positive_custom_dialog).performClick();
        // With an empty preset, the picker shows midnight and gives back 00:00.
        assertEquals("00:00", picked[0]);

        TaskTimePickerDialog preset = new TaskTimePickerDialog(activity, 7, 45);
        preset.show();
        TimePicker time = preset.findViewById(R.id.time_picker);
        // getCurrentHour is not zero-padded, so the preset 7, 45 reads as 7:45.
        assertEquals("7:45", time.getCurrentHour() + ":" + time.getCurrentMinute());
        preset.findViewById(R.id.btn_positive_custom_dialog).performClick();
        assertFalse(preset.isShowing());
    }

    @Test
    public void aTaskNeedsADayAStartAStopAndAStopAfterTheStart() {
        EditTaskActivity add = Robolectric.buildActivity(EditTaskActivity.class).setup().get();
        // Each step is a start time, a stop time and the name of the expected toast string. The
        // fifth-day box is only checked after the first step, so only step 1 fails on the day.
        // Step 2 fails on the empty start, step 3 on the empty stop, and steps 4 and 5 on a stop
        // that is not after the start.
        String[][] steps = {{"", "", "please_select_task_date"}, {"", "", "please_select_start_task_time"},
                {"08:00", "", "please_select_task_stop_time"}, {"08:00", "08:00", "start_is_wrong"}, {"09:00", "08:00", "start_is_wrong"}};
        for (String[] step : steps) {
            setText(add, R.id.start_time_textview, step[0]);
            setText(add, R.id.stop_time_textview, step[1]);
            add.findViewById(R.id.add_task_textview).performClick();
            // getIdentifier turns the string name from the step into its resource id.
            assertEquals(add.getString(add.getResources().getIdentifier(step[2], "string", add.getPackageName())),
                    ShadowToast.getTextOfLatestToast());
            ((CheckBox) add.findViewById(R.id.five_checkbox)).setChecked(true);
        }
        // No invalid step saved a task or closed the editor.
        assertFalse(add.isFinishing());
        assertTrue(tasks(add).isEmpty());
    }
}
