/*
 * Shows a message in a dialog that closes itself ten seconds after it is constructed, or earlier
 * on a long press of the message. All other touches are consumed.
 */
package com.landeren.auvandroid.view.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.TextView;

import com.landeren.auvandroid.R;

/**
 * toast 错误信息展示弹框
 */
public class ToastMessageDialog extends BaseDialog {
    private TextView messageTextView;

    /**
     * Created on the constructing thread, so that thread needs a Looper; the timeout runnable runs
     * there.
     */
    public Handler handler = new Handler();

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            dismiss();

        }
    };

    public ToastMessageDialog(Context context, String message) {
        super(context);
        setContentView(R.layout.dialog_toast);
        messageTextView = findViewById(R.id.message_textview);
        messageTextView.setText(message);
        messageTextView.setOnLongClickListener(view -> {
            dismiss();
            return false;
        });

        // The timer starts in the constructor, not at show, so the ten seconds count from when the
        // dialog is built.
        handler.postDelayed(runnable, 10 * 1000);

    }

    /**
     * Consuming every touch keeps taps from reaching the dialog's default touch handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
