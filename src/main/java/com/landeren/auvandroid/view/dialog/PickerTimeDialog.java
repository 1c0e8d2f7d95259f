/*
 * Lets the user pick an hour and a minute on two PickerView columns and returns them as "HH:mm"
 * through the listener. onCreate binds the buttons and pickers, registers this dialog as the
 * select listener of both columns, then calls initData. initData fills the zero-padded lists,
 * shows the preset values and sets selectHour and selectMinute to what is shown. onSelect keeps
 * those two fields current as the columns move, and onClick joins them into the result.
 */
package com.landeren.auvandroid.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.utils.UIUtils;
import com.landeren.auvandroid.view.PickerView;

import java.util.ArrayList;
import java.util.List;

public class PickerTimeDialog extends BaseDialog implements View.OnClickListener, PickerView.OnSelectListener {
    private static final String TAG = PickerTimeDialog.class.getSimpleName();
    private String title;
    private boolean showNegativeButton = true;
    private Context context;
    //回调接口
    private OnDialogButtonClickListener listener;
    private TextView tvTitle;
    private Button btnPositive, btnNegative;

    private PickerView hourPickerView;
    private PickerView minutePickerView;
    /**
     * Hold the current column values; after initData they are entries of the hour and minute
     * lists.
     */
    private String selectHour, selectMinute;

    /**
     * Start empty and are filled by initData during onCreate.
     */
    private List<String> mHourUnits = new ArrayList<>();
    private List<String> mMinuteUnits = new ArrayList<>();

    /**
     * Keeps showNegativeButton at its default true, so both buttons appear; presets must be
     * zero-padded strings such as "07" to be selected.
     */
    public PickerTimeDialog(Context context, String title, String selectHour, String selectMinute, OnDialogButtonClickListener listener) {
        super(context);
        this.context = context;
        this.title = title;
        this.selectHour = selectHour;
        this.selectMinute = selectMinute;
        this.listener = listener;
    }

    /**
     * Leaves selectHour and selectMinute null until initData takes the shown "00" of each column.
     */
    public PickerTimeDialog(Context context, String title, boolean showNegativeButton, OnDialogButtonClickListener listener) {
        super(context);
        this.context = context;
        this.title = title;
        this.showNegativeButton = showNegativeButton;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_date_picker);
        setCanceledOnTouchOutside(false);//点击Dialog外部区域不关闭Dialog

        tvTitle = findViewById(R.id.tv_title_custom_dialog);
        btnPositive = findViewById(R.id.btn_positive_custom_dialog);
        btnNegative = findViewById(R.id.btn_negative_custom_dialog);

        UIUtils.setAlphaChange(btnNegative, btnPositive);

        tvTitle.setText(title);

        btnPositive.setOnClickListener(this);
        // When the flag is off the negative button is hidden, so only the positive result can be
        // reported.
        if (showNegativeButton) {
            btnNegative.setOnClickListener(this);
        } else {
            btnNegative.setVisibility(View.GONE);
        }

        hourPickerView = findViewById(R.id.hour_picker);
        hourPickerView.setOnSelectListener(this);
        minutePickerView = findViewById(R.id.minute_picker);
        minutePickerView.setOnSelectListener(this);
        initData();
    }

    private void initData() {
        // Hours run "00" to "23" like the HH:mm the tasks are compared with, zero-padded.
        for (int i = 0; i < 24; i++) {
            String s = String.valueOf(i);
            if (i < 10)
                s = "0"+i;
            mHourUnits.add(s);
        }
        // Minutes run "00" to "59", padded the same way as the hours.
        for (int i = 0; i < 60; i++) {
            String s = String.valueOf(i);
            if (i<10)
                s = "0"+i;
            mMinuteUnits.add(s);
        }
        hourPickerView.setDataList(mHourUnits);
        // indexOf gives -1 when the preset is not in the list, for example an unpadded "7" or null.
        hourPickerView.setSelected(mHourUnits.indexOf(selectHour));
        minutePickerView.setDataList(mMinuteUnits);
        minutePickerView.setSelected(mMinuteUnits.indexOf(selectMinute));
        // A preset not in the list shows the first entry, so that entry is the selection too.
        selectHour = mHourUnits.get(Math.max(0, mHourUnits.indexOf(selectHour)));
        selectMinute = mMinuteUnits.get(Math.max(0, mMinuteUnits.indexOf(selectMinute)));
        hourPickerView.setCanScroll(true);
        minutePickerView.setCanScroll(true);
    }

    @Override
    public void onClick(View v) {
        // Built from the last onSelect values, or the shown values for a column never moved.
        // For example, "08" and "05" give "08:05".
        String time = selectHour+":"+selectMinute;
        if (v.getId() == R.id.btn_positive_custom_dialog) {

            listener.onDialogButtonClick(true, time);

        } else if (v.getId() == R.id.btn_negative_custom_dialog) {

            // A cancel reports an empty string instead of the current selection.
            listener.onDialogButtonClick(false, "");

        }
        dismiss();
    }

    @Override
    public void onSelect(View view, String text) {
        // Matches on view id, so each column updates only its own field.
        if (view.getId() == R.id.hour_picker) {
            selectHour = text;
        } else if (view.getId() == R.id.minute_picker) {
            selectMinute = text;
        }

    }

    //回调接口
    public interface OnDialogButtonClickListener {
        /**
         * time is "HH:mm" when button is true and "" when it is false.
         */
        void onDialogButtonClick(boolean button, String time);
    }
}
