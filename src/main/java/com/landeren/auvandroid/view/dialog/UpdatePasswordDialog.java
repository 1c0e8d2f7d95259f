/*
 * Asks for the old password and a new one typed twice, validates them in onClick and hands the new
 * password to the listener. The old password is compared with the value MMKV stores under
 * "verifyPassword". This dialog only reads that value and leaves saving the new password to the
 * listener. Each failed check shows a toast and keeps the dialog open, and the close icon
 * dismisses without checks.
 */
package com.landeren.auvandroid.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.utils.StringUtils;
import com.landeren.auvandroid.utils.ToastUtil;
import com.landeren.auvandroid.utils.UIUtils;
import com.ralnovo.utils.MMKVUtils;

/**
 * 修改密码
 */
public class UpdatePasswordDialog extends BaseDialog implements View.OnClickListener {
    private static final String TAG = AlertDialog.class.getSimpleName();
    private String title;
    private Context context;
    //回调接口
    private OnDialogButtonClickListener listener;
    private TextView tvTitle;
    private ImageView closeImageView;
    private TextView confirmTextView;
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText againPasswordEdit;

    public UpdatePasswordDialog(Context context, String title, OnDialogButtonClickListener listener) {
        super(context);
        this.context = context;
        this.title = title;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update_password);
        setCanceledOnTouchOutside(false);//点击Dialog外部区域不关闭Dialog

        tvTitle = findViewById(R.id.dialog_title_textview);
        confirmTextView = findViewById(R.id.confirm_textview);
        oldPasswordEdit = findViewById(R.id.old_password_edittext);
        newPasswordEdit = findViewById(R.id.new_password_edittext);
        againPasswordEdit = findViewById(R.id.again_password_edittext);
        closeImageView = findViewById(R.id.close_imageview);

        UIUtils.setAlphaChange(confirmTextView, closeImageView);

        tvTitle.setText(title);
        confirmTextView.setOnClickListener(this);
        closeImageView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_imageview) {
            dismiss();
        } else {
            String oldPassword = oldPasswordEdit.getText().toString();
            if (StringUtils.isEmpty(oldPassword)) {
                ToastUtil.showToast(context.getString(R.string.please_input_old_passwor));
                return;
            }
            // When nothing is stored under "verifyPassword", the old password must match the
            // default "666666".
            String verifyPassword = MMKVUtils.getInstance().getString("verifyPassword", "666666");
            if (!verifyPassword.equals(oldPassword)) {
                ToastUtil.showToast(context.getString(R.string.old_password_wrong));
                return;
            }

            String newPassword = newPasswordEdit.getText().toString();
            String againPassword = againPasswordEdit.getText().toString();
            // Checks run in order and stop at the first failure: both fields filled, the two
            // equal, different from the old one, not "999999"; for example "123456" against
            // "123465" gives the mismatch toast.
            if (StringUtils.isEmpty(newPassword) || StringUtils.isEmpty(againPassword)) {
                ToastUtil.showToast(context.getString(R.string.please_input_new_password));
                return;
            } else if (!newPassword.equals(againPassword)) {
                ToastUtil.showToast(context.getString(R.string.please_again_input));
                return;
            } else if (newPassword.equals(oldPassword)) {
                ToastUtil.showToast(context.getString(R.string.newpass_wrong));
                return;
            } else if (newPassword.equals("999999")) {
                ToastUtil.showToast(context.getString(R.string.no_set_exit_password));
                return;
            }

            // Only the confirm text leads here, since the close icon returns early; the dialog is
            // dismissed after the callback.
            if (v.getId() == R.id.confirm_textview) {
                listener.onDialogButtonClick(newPassword);
            }

            dismiss();
        }

    }

    //回调接口
    public interface OnDialogButtonClickListener {
        /**
         * password is the validated new password, the same in both new-password fields.
         */
        void onDialogButtonClick(String password);
    }
}
