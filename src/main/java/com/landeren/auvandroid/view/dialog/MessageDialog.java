/*
 * Shows a title, scrollable content and one or two buttons, and can close itself after a
 * countdown. The constructors only store values, and onCreate applies them. With isAutoHide set,
 * onCreate starts a CountDownHandler chain that rewrites the positive button label each second and
 * dismisses the dialog about ten seconds later; onStop clears any pending countdown messages.
 * Button clicks notify the listener when one was given and always dismiss the dialog.
 */
package com.landeren.auvandroid.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.utils.StringUtils;
import com.landeren.auvandroid.utils.UIUtils;

import java.lang.ref.WeakReference;

/**
 * 消息提示对话框，可倒计时自动关闭
 */
public class MessageDialog extends BaseDialog implements View.OnClickListener {
    private static final String TAG = AlertDialog.class.getSimpleName();
    private String title;
    private String content;
    private String positiveName;
    private boolean showNegativeButton = true;
    private boolean isAutoHide = false;
    private Context context;
    //回调接口
    private OnDialogButtonClickListener listener;
    private TextView tvTitle, tvContent;
    private Button btnPositive, btnNegative;
    private CountDownHandler countDownHandler;

    public MessageDialog(Context context, String title, String content, OnDialogButtonClickListener listener) {
        super(context);
        this.context = context;
        this.title = title;
        this.content = content;
        this.listener = listener;
    }

    /**
     * Sets no listener, so button clicks only dismiss; this is the only constructor that can turn
     * the countdown on.
     */
    public MessageDialog(Context context, String title, String content, String positiveName, boolean showNegativeButton, boolean isAutoHide) {
        super(context);
        this.context = context;
        this.title = title;
        this.content = content;
        this.positiveName = positiveName;
        this.showNegativeButton = showNegativeButton;
        this.isAutoHide = isAutoHide;
    }

    public MessageDialog(Context context, String title, String content, boolean showNegativeButton, OnDialogButtonClickListener listener) {
        super(context);
        this.context = context;
        this.title = title;
        this.content = content;
        this.showNegativeButton = showNegativeButton;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update_message);
        setCanceledOnTouchOutside(false);//点击Dialog外部区域不关闭Dialog

        tvTitle = findViewById(R.id.tv_title_custom_dialog);
        tvContent = findViewById(R.id.tv_content_custom_dialog);
        btnPositive = findViewById(R.id.btn_positive_custom_dialog);
        btnNegative = findViewById(R.id.btn_negative_custom_dialog);
        tvContent.setMovementMethod(ScrollingMovementMethod.getInstance());   //可滚动

        UIUtils.setAlphaChange(btnNegative, btnPositive);

        tvTitle.setText(title);
        tvContent.setText(content);
        // With autoHide but no positiveName, the first label carries no count; from the first tick
        // on, the handler writes the ok string with the count regardless of positiveName.
        if (StringUtils.isNotEmpty(positiveName)) {
            if (isAutoHide) {
                btnPositive.setText(positiveName + "(10)");
            } else {
                btnPositive.setText(positiveName);
            }
        } else {
            btnPositive.setText(R.string.confirm);
        }
        btnPositive.setOnClickListener(this);
        if (showNegativeButton) {
            btnNegative.setOnClickListener(this);
        } else {
            btnNegative.setVisibility(View.GONE);
        }
        if (isAutoHide) {
            countDownHandler = new CountDownHandler(this);

            // obj holds the remaining milliseconds; the first tick fires after 1000 ms carrying
            // 9000 and shows 9, following the initial "(10)".
            Message msg = new Message();
            msg.obj = 9000;
            countDownHandler.sendMessageDelayed(msg, 1000);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing every pending message stops the chain from relabeling or dismissing a dialog
        // that has already stopped; null marks that no countdown is running.
        if (countDownHandler != null) {
            countDownHandler.removeCallbacksAndMessages(null);
            countDownHandler = null;
        }
    }

    /**
     * Static and holding the dialog only weakly, so queued messages do not keep the dialog itself
     * reachable.
     */
    public static class CountDownHandler extends Handler {
        public final WeakReference<MessageDialog> weakReference;

        public CountDownHandler(MessageDialog msgDialog) {
            weakReference = new WeakReference<>(msgDialog);

        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MessageDialog dialog = weakReference.get();
            // Trace: 9000 shows 9 and queues 8000, and so on down to 1000, which shows 1 and
            // queues 0; 0 shows 0 and, being below 1000, dismisses instead of queueing, about ten
            // seconds after onCreate.
            int time = ((Integer) msg.obj);
            // The label is rebuilt from the ok string plus the whole seconds left, so a custom
            // positiveName is replaced from the first tick.
            dialog.getConfirmButton().setText(dialog.getContext().getString(R.string.ok) + "(" + time / 1000 + ")");
            Message message = Message.obtain();
            message.obj = time - 1000;
            if (time >= 1000) {
                sendMessageDelayed(message, 1000);
            } else {
                dialog.dismiss();
            }

        }
    }

    /**
     * Lets the countdown handler reach the positive button.
     */
    public Button getConfirmButton() {
        return btnPositive;
    }

    @Override
    public void onClick(View v) {
        // A dialog built without a listener still closes on either button.
        if (listener != null) {
            if (v.getId() == R.id.btn_positive_custom_dialog) {
                listener.onDialogButtonClick(true);
            } else if (v.getId() == R.id.btn_negative_custom_dialog) {
                listener.onDialogButtonClick(false);
            }
        }
        dismiss();
    }

    //回调接口
    public interface OnDialogButtonClickListener {
        void onDialogButtonClick(boolean button);
    }
}
