/*
 * Shows a form for creating or editing a scheduled time task, with a task type, start and stop
 * times of day, and a set of weekdays. onCreate binds the views, then initData fills them from a
 * TimeTaskModel passed as an intent extra and chooses add or edit mode. Tapping either time field
 * opens a picker dialog seeded from that field. The add/save button runs addTask, which validates
 * the form, encodes the weekdays into one string, and inserts or updates through GreenDaoHelper
 * depending on the isAdd flag set earlier.
 */
package com.landeren.auvandroid.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.model.TimeTaskModel;
import com.landeren.auvandroid.utils.DateUtil;
import com.landeren.auvandroid.utils.GreenDaoHelper;
import com.landeren.auvandroid.utils.StringUtils;
import com.landeren.auvandroid.utils.ToastUtil;
import com.landeren.auvandroid.utils.UIUtils;
import com.landeren.auvandroid.view.dialog.PickerTimeDialog;

import java.util.Calendar;

public class EditTaskActivity extends BaseActivity implements View.OnClickListener{

    private RadioGroup typeRadioButton;
    private TextView startTextView,stopTextView,rightTextView,titleTextView,addTaskTextView;
    private RelativeLayout backLayout;
    private RadioButton heatRadioButton;
    /**
     * Set by initData and read by addTask to choose between insert and update.
     */
    private boolean isAdd = true;
    private CheckBox oneCheckBox,twoCheckBox,threeCheckBox,fourCheckBox,fiveCheckBox,sixCheckBox,sevenCheckBox;

    /**
     * The task being edited; it stays null when the screen is opened without the extra, in which
     * case addTask creates a new one.
     */
    private TimeTaskModel timeTaskModel;

    /**
     * Intent extra key under which callers pass a serializable TimeTaskModel.
     */
    public static final String TIME_TASK_MODEL = "timeTaskModel";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_task);
        // initView must run first, because initData writes into the view fields that initView
        // looks up.
        initView();
        initData();
    }

    private void initData() {
        timeTaskModel = (TimeTaskModel) getIntent().getSerializableExtra(TIME_TASK_MODEL);
        // A missing model, or one whose type is "0", opens in add mode; in the "0" case the passed
        // object is kept, later filled in by addTask and inserted.
        if (timeTaskModel==null||timeTaskModel.getTaskType().equals("0")){
            isAdd = true;
            titleTextView.setText(R.string.add_time_task);
            addTaskTextView.setText(R.string.add);
        }else {
            isAdd = false;
            titleTextView.setText(R.string.edit_time_task);
            addTaskTextView.setText(R.string.save);
            // Type "1" checks heat_radio; any other value other than "0" checks dis_radio.
            if ("1".equals(timeTaskModel.getTaskType())){
                typeRadioButton.check(R.id.heat_radio);
            }else {
                typeRadioButton.check(R.id.dis_radio);
            }

            startTextView.setText(timeTaskModel.getTaskStartTime());
            stopTextView.setText(timeTaskModel.getTaskStopTime());
            // Stored days are either the every_day string or a comma-joined list of per-day
            // labels; every_day checks all seven boxes.
            if (getString(R.string.every_day).equals(timeTaskModel.getTaskDate())){
                oneCheckBox.setChecked(true);
                twoCheckBox.setChecked(true);
                threeCheckBox.setChecked(true);
                fourCheckBox.setChecked(true);
                fiveCheckBox.setChecked(true);
                sixCheckBox.setChecked(true);
                sevenCheckBox.setChecked(true);
            }else {
                // For example, capital_one + "," + capital_three checks boxes one and three;
                // tokens matching no label are ignored.
                String[] dates = timeTaskModel.getTaskDate().split(",");
                for (String week : dates) {
                    if (getString(R.string.capital_one).equals(week))
                        oneCheckBox.setChecked(true);
                    if (getString(R.string.capital_two).equals(week))
                        twoCheckBox.setChecked(true);
                    if (getString(R.string.capital_three).equals(week))
                        threeCheckBox.setChecked(true);
                    if (getString(R.string.capital_four).equals(week))
                        fourCheckBox.setChecked(true);
                    if (getString(R.string.capital_five).equals(week))
                        fiveCheckBox.setChecked(true);
                    if (getString(R.string.capital_six).equals(week))
                        sixCheckBox.setChecked(true);
                    if (getString(R.string.capital_sun).equals(week))
                        sevenCheckBox.setChecked(true);
                }
            }
        }
    }

    private void initView(){
        rightTextView = (TextView) findViewById(R.id.right_textview);
        titleTextView = (TextView) findViewById(R.id.title_textview);
        backLayout = (RelativeLayout) findViewById(R.id.image_back_layout);
        addTaskTextView = (TextView) findViewById(R.id.add_task_textview);
        oneCheckBox = (CheckBox) findViewById(R.id.one_checkbox);
        twoCheckBox = (CheckBox) findViewById(R.id.two_checkbox);
        threeCheckBox = (CheckBox) findViewById(R.id.three_checkbox);
        fourCheckBox = (CheckBox) findViewById(R.id.four_checkbox);
        fiveCheckBox = (CheckBox) findViewById(R.id.five_checkbox);
        sixCheckBox = (CheckBox) findViewById(R.id.six_checkbox);
        sevenCheckBox = (CheckBox) findViewById(R.id.seven_checkbox);
        heatRadioButton = (RadioButton) findViewById(R.id.heat_radio);
        startTextView = (TextView) findViewById(R.id.start_time_textview);
        stopTextView = (TextView) findViewById(R.id.stop_time_textview);
        typeRadioButton = (RadioGroup) findViewById(R.id.save_mode_radiogroup);
        rightTextView.setVisibility(View.GONE);
        UIUtils.setAlphaChange(addTaskTextView);
        backLayout.setOnClickListener(this);
        rightTextView.setOnClickListener(this);
        addTaskTextView.setOnClickListener(this);
        startTextView.setOnClickListener(this);
        stopTextView.setOnClickListener(this);
    }

    /**
     * Seeds the picker with the field's current "HH:mm" text, or the current clock time if the
     * field is empty; the callback writes the chosen time back into that same field.
     */
    public void showTimePickerDialog(final TextView textView){
        String hour,minute;
        String tital = getString(R.string.please_select_start_task_time);
        String timeText = textView.getText().toString();
        if (StringUtils.isNotEmpty(timeText)){
            // For example, "08:30" gives hour "08" and minute "30"; non-empty text is expected to
            // contain a colon.
            String[] result = timeText.split(":");
            hour = result[0];
            minute =result[1];
        }else {
            String[] result = DateUtil.getCurDate("HH:mm").split(":");
            hour = result[0];
            minute =result[1];
        }

        // Matching is by view id, so only the stop field switches the title away from the start
        // prompt.
        if (textView.getId()== stopTextView.getId()){
            tital = getString(R.string.please_select_task_stop_time);
        }
        PickerTimeDialog timePickerDialog = new PickerTimeDialog(this, tital,hour, minute , (isConfirmed, time) -> {
            textView.setText(time);
        });
        timePickerDialog.show();
    }


    @Override
    public void onClick(View v) {
        // Clicks are dispatched by view id; any id without a case does nothing.
        switch (v.getId()){
            case R.id.image_back_layout:
                finish();
                break;
            case R.id.start_time_textview:
                showTimePickerDialog(startTextView);
                break;
            case R.id.stop_time_textview:
                showTimePickerDialog(stopTextView);
                break;
            case R.id.add_task_textview:
                addTask();
                break;
        }
    }

    /**
     * Validates the form, then writes the type, days and times into timeTaskModel, saves it and
     * closes the screen; each failed check shows a toast and returns with the screen still open.
     */
    private void addTask(){
        if (timeTaskModel==null){
            timeTaskModel = new TimeTaskModel();
        }
        // Only "1" or "2" is ever written, never "0", so a saved task reopens in edit mode.
        if (heatRadioButton.isChecked()){
            timeTaskModel.setTaskType("1");
        }else {
            timeTaskModel.setTaskType("2");
        }
        // Requires at least one day; this also keeps the day buffer below non-empty, so cutting
        // its last character never sees length zero.
        if (!oneCheckBox.isChecked()&&!twoCheckBox.isChecked()&&!threeCheckBox.isChecked()&&!fourCheckBox.isChecked()&&!fiveCheckBox.isChecked()&&!sixCheckBox.isChecked()&&!sevenCheckBox.isChecked()){
            ToastUtil.showToast(getString(R.string.please_select_task_date));
            return;
        }
        if (StringUtils.isEmpty(startTextView.getText().toString())){
            ToastUtil.showToast(getString(R.string.please_select_start_task_time));
            return;
        }
        if (StringUtils.isEmpty(stopTextView.getText().toString())){
            ToastUtil.showToast(getString(R.string.please_select_task_stop_time));
            return;
        }
        // Both times are attached to today's date, so only their time of day is compared.
        Calendar calendar = Calendar.getInstance();
        int curDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int curMont = calendar.get(Calendar.MONTH) + 1;
        int curYear = calendar.get(Calendar.YEAR);

        // Calendar months are zero-based, hence the +1; month and day are not zero-padded, so
        // March 5 gives "-3-5 08:30".
        String startDate = curYear + "-" + curMont + "-" + curDayOfMonth + " " + startTextView.getText().toString();
        String endDate = curYear + "-" + curMont + "-" + curDayOfMonth + " " + stopTextView.getText().toString();

        long start = DateUtil.getStringToDate(startDate,"yyyy-MM-dd HH:mm");
        long end = DateUtil.getStringToDate(endDate,"yyyy-MM-dd HH:mm");

        // Equal times are rejected, and so is crossing midnight; for example, start 22:00 and stop
        // 06:00 give end < start.
        if (end<=start){
            ToastUtil.showToast(getString(R.string.start_is_wrong));
            return;
        }

        // Labels are appended in a fixed order from one to sun, each followed by a comma, giving
        // the format that initData splits.
        StringBuffer stringBuffer = new StringBuffer();
        if (oneCheckBox.isChecked()){
            stringBuffer.append(getString(R.string.capital_one));
            stringBuffer.append(",");
        }
        if (twoCheckBox.isChecked()){
            stringBuffer.append(getString(R.string.capital_two));
            stringBuffer.append(",");
        }
        if (threeCheckBox.isChecked()){
            stringBuffer.append(getString(R.string.capital_three));
            stringBuffer.append(",");
        }
        if (fourCheckBox.isChecked()){
            stringBuffer.append(getString(R.string.capital_four));
            stringBuffer.append(",");
        }
        if (fiveCheckBox.isChecked()){
            stringBuffer.append(getString(R.string.capital_five));
            stringBuffer.append(",");
        }
        if (sixCheckBox.isChecked()){
            stringBuffer.append(getString(R.string.capital_six));
            stringBuffer.append(",");
        }
        if (sevenCheckBox.isChecked()){
            stringBuffer.append(getString(R.string.capital_sun));
            stringBuffer.append(",");
        }
        // drop the trailing comma
        String cutDates = stringBuffer.toString().substring(0,stringBuffer.length()-1);
        timeTaskModel.setTaskDate(cutDates);
        // When all seven days are checked, the list is replaced by the every_day string, matching
        // the special case in initData.
        if (oneCheckBox.isChecked()&&twoCheckBox.isChecked()&&threeCheckBox.isChecked()&&fourCheckBox.isChecked()&&fiveCheckBox.isChecked()&&sixCheckBox.isChecked()&&sevenCheckBox.isChecked()){
            timeTaskModel.setTaskDate(getString(R.string.every_day));
        }
        timeTaskModel.setTaskStartTime(startTextView.getText().toString().trim());
        timeTaskModel.setTaskStopTime(stopTextView.getText().toString().trim());
        // Insert for a new or type-"0" task, update for a task opened in edit mode.
        if (isAdd){
            GreenDaoHelper.getInstance(getApplicationContext()).insertTimeTask(timeTaskModel);
        }else {
            GreenDaoHelper.getInstance(getApplicationContext()).updateTimeTask(timeTaskModel);
        }
        // Reached only after a successful save.
        finish();
    }
}
