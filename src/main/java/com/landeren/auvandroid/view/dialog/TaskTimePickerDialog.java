/*
 * Shows a 24-hour TimePicker inside a titled dialog and reports the chosen hour and minute to an
 * optional listener. mHour and mMinute carry the time. The constructor may set them, and onCreate
 * resolves them through initDate before building the views. initTimePicker puts them on the
 * picker, and the picker's change listener keeps them in step. The positive button reports true,
 * while the negative button and the close icon both report false with the same time string; every
 * click dismisses the dialog.
 */
package com.landeren.auvandroid.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.utils.UIUtils;

import java.util.Calendar;

/**
 * 选择时间点
 */
public class TaskTimePickerDialog extends BaseDialog implements View.OnClickListener {

    private final Context context;
    private String title;
    //回调接口
    private OnDialogButtonClickListener listener;
    private TextView tvTitle;
    private Button btnPositive, btnNegative;
    private ImageView closeImageView;

    // -1 until a time is given: onCreate then starts at the current clock time
    private int mHour = -1, mMinute = -1;

    private TimePicker timePicker;

    /**
     * Sets no title and no listener, so clicks only dismiss; a -1 hour or minute falls back to the
     * current time.
     */
    public TaskTimePickerDialog(Context context, int hour, int minute) {
        super(context);
        this.context = context;
        initDate(hour, minute);
    }

    /**
     * Leaves mHour and mMinute at -1, so the picker opens at the clock time when onCreate runs.
     */
    public TaskTimePickerDialog(Context context, String title, OnDialogButtonClickListener listener) {
        super(context);
        this.context = context;
        this.title = title;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_time_picker);
        setCanceledOnTouchOutside(false);
        // 减淡弹窗背景的阴暗部分
        setDimAmount(0.15f);
        // Keeps the time given to the constructor; -1 makes the picker start at the current clock time.
        initDate(mHour, mMinute);
        initDialogView();
    }

    private void initDate(int hour, int minute) {
        // 使用传入的时间
        if (hour != -1 && minute != -1) {
            mHour = hour;
            mMinute = minute;
        } else {
            // 初始化为当前时间
            Calendar calendar = Calendar.getInstance();
            mHour = calendar.get(Calendar.HOUR_OF_DAY);
            mMinute = calendar.get(Calendar.MINUTE);
        }
    }

    private void initDialogView() {
        tvTitle = findViewById(R.id.dialog_title_textview);
        btnPositive = findViewById(R.id.btn_positive_custom_dialog);
        btnNegative = findViewById(R.id.btn_negative_custom_dialog);
        timePicker = findViewById(R.id.time_picker);
        closeImageView = findViewById(R.id.close_imageview);

        UIUtils.setAlphaChange(btnNegative, btnPositive);

        tvTitle.setText(title);

        btnPositive.setOnClickListener(this);
        closeImageView.setOnClickListener(this);
        btnNegative.setOnClickListener(this);

        initTimePicker(timePicker);
    }

    /**
     * The change listener writes every picker edit back into mHour and mMinute, which onClick
     * reads.
     */
    private void initTimePicker(TimePicker timePicker) {
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(mHour);
        timePicker.setCurrentMinute(mMinute);
        timePicker.setOnTimeChangedListener((view, hour, minute) -> {
            mHour = hour;
            mMinute = minute;
        });
    }

    @Override
    public void onClick(View v) {
        // Numbers are joined without padding, so 8 and 5 give "8:5", not "08:05".
        String time = mHour+":"+mMinute;

        if (v.getId() == R.id.btn_positive_custom_dialog) {

            if (listener != null) listener.onDialogButtonClick(true, time);

        } else if (v.getId() == R.id.btn_negative_custom_dialog || v.getId() == R.id.close_imageview) {

            // The close icon reports the same false result as the negative button.
            if (listener != null) listener.onDialogButtonClick(false, time);

        }
        dismiss();
    }

    //回调接口
    public interface OnDialogButtonClickListener {
        void onDialogButtonClick(boolean button, String time);
    }

    // 设置背景阴暗程度，限制在0到1之间
    public void setDimAmount(float dimAmount) {
        // Does nothing when the dialog has no window; out-of-range values are clamped, so 1.5
        // becomes 1 and -0.2 becomes 0.
        Window dialogWindow = getWindow();
        if (dialogWindow == null) return;
        if (dimAmount < 0) dimAmount = 0;
        if (dimAmount > 1) dimAmount = 1;
        dialogWindow.setDimAmount(dimAmount);
    }

}
