/*
 * Shows a titled confirm dialog with a positive button and an optional negative button, and both
 * report through OnDialogButtonClickListener before the dialog closes. The constructors only store
 * the title, button label, negative-button flag and listener. onCreate runs when the dialog is
 * first shown, inflates the layout and applies those values, so changing them later has no visible
 * effect. Tapping outside the dialog does not close it.
 */
package com.landeren.auvandroid.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.utils.StringUtils;
import com.landeren.auvandroid.utils.UIUtils;

public class AlertDialog extends BaseDialog implements View.OnClickListener {
    private static final String TAG = AlertDialog.class.getSimpleName();
    private String title;
    private String positiveName;
    private boolean showNegativeButton = true;
    private Context context;
    //回调接口
    private OnDialogButtonClickListener listener;
    private TextView tvTitle;
    private Button btnPositive, btnNegative;

    public AlertDialog(Context context, String title, String positiveName, boolean showNegativeButton, OnDialogButtonClickListener listener) {
        super(context);
        this.context = context;
        this.title = title;
        this.positiveName = positiveName;
        this.showNegativeButton = showNegativeButton;
        this.listener = listener;

    }

    /**
     * Leaves positiveName null, so onCreate labels the positive button with the confirm string.
     */
    public AlertDialog(Context context, String title, boolean showNegativeButton, OnDialogButtonClickListener listener) {
        super(context);
        this.context = context;
        this.title = title;
        this.showNegativeButton = showNegativeButton;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alert);
        setCanceledOnTouchOutside(false);//点击Dialog外部区域不关闭Dialog

        tvTitle = findViewById(R.id.tv_title_custom_dialog);
        btnPositive = findViewById(R.id.btn_positive_custom_dialog);
        btnNegative = findViewById(R.id.btn_negative_custom_dialog);

        UIUtils.setAlphaChange(btnNegative, btnPositive);

        tvTitle.setText(title);
        // An empty or null positiveName falls back to the shared confirm string resource.
        if (StringUtils.isNotEmpty(positiveName))
            btnPositive.setText(positiveName);
        else
            btnPositive.setText(R.string.confirm);

        btnPositive.setOnClickListener(this);
        // With the flag off the negative button is hidden with GONE, so no click can reach the
        // negative branch of onClick.
        if (showNegativeButton) {
            btnNegative.setOnClickListener(this);
        } else {
            btnNegative.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The listener gets true for the positive button and false for the negative one; dismiss
        // runs after the callback whichever button was pressed.
        if (v.getId() == R.id.btn_positive_custom_dialog) {

            listener.onDialogButtonClick(true);

        } else if (v.getId() == R.id.btn_negative_custom_dialog) {

            listener.onDialogButtonClick(false);

        }
        dismiss();
    }

    //回调接口
    public interface OnDialogButtonClickListener {
        void onDialogButtonClick(boolean button);
    }
}
