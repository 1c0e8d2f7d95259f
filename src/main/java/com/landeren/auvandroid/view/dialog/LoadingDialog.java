/*
 * Blocking progress dialog with one message line. Back presses do nothing and touch events are
 * consumed, so within this class only a long press on the message closes it.
 */
package com.landeren.auvandroid.view.dialog;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.TextView;

import com.landeren.auvandroid.R;

/**
 * 加载对话框
 */
public class LoadingDialog extends BaseDialog {
    private TextView messageTextView;

    public LoadingDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_loading);
        messageTextView = findViewById(R.id.message_textview);
        messageTextView.setOnLongClickListener(view -> {
            dismiss();
            return false;
        });
    }

    /**
     * Views are bound in the constructor, so this can be called before show; it returns the dialog
     * for chaining.
     */
    public LoadingDialog setMessage(String message){
        messageTextView.setText(message);
        return this;
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
