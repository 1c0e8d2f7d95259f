/*
 * Notice dialog with a single ok text. Tapping it calls the optional listener and then dismisses
 * the dialog. Tapping outside the dialog also closes it, and that path does not call the listener.
 */
package com.landeren.auvandroid.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.landeren.auvandroid.R;

/**
 * 取餐失败
 */
public class MealsFailDialog extends BaseDialog implements View.OnClickListener {
    private static final String TAG = MealsFailDialog.class.getSimpleName();
    private Context context;
    //回调接口
    private OnDialogButtonClickListener listener;
    private TextView okTextView;

    public MealsFailDialog(Context context, OnDialogButtonClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_meals_fail);
        setCanceledOnTouchOutside(true);//设置点击Dialog外部任意区域关闭Dialog

        okTextView = findViewById(R.id.ok_meals_textview);

        okTextView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok_meals_textview) {
            // A null listener is allowed; the dialog is dismissed in both branches, so an ok tap
            // always closes it.
            if (listener != null){
                listener.onDialogButtonClick();
                dismiss();
            }else
                dismiss();
        }
    }

    //回调接口
    public interface OnDialogButtonClickListener {
        /**
         * Called once per ok tap, before the dialog is dismissed.
         */
        void onDialogButtonClick();
    }
}
