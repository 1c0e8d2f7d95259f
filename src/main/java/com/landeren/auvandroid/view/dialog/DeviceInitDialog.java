/*
 * Collects a device id and a secret from two text fields, checks that both are filled in, stores
 * the secret in MMKV under "initKey" and passes both values to the listener. onCreate binds the
 * fields. The close icon dismisses without any checks. A click on the confirm text runs the checks
 * in onClick: the first empty field shows a toast and keeps the dialog open, and the dialog is
 * dismissed only after both checks pass.
 */
package com.landeren.auvandroid.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.utils.DisplayUtil;
import com.landeren.auvandroid.utils.StringUtils;
import com.landeren.auvandroid.utils.ToastUtil;
import com.ralnovo.utils.MMKVUtils;

/**
 * 设备密钥
 */
public class DeviceInitDialog extends BaseDialog implements View.OnClickListener {
    private static final String TAG = AlertDialog.class.getSimpleName();
    private String title;
    private Context context;
    //回调接口
    private OnDialogButtonClickListener listener;
    private TextView tvTitle;
    private ImageView closeImageView;
    private TextView confirmTextView;
    private EditText deviceIdEdit;
    private EditText secretEdit;

    public DeviceInitDialog(Context context, String title, OnDialogButtonClickListener listener) {
        super(context);
        this.context = context;
        this.title = title;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_device_init);
        setCanceledOnTouchOutside(false);//点击Dialog外部区域不关闭Dialog

        tvTitle = findViewById(R.id.dialog_title_textview);
        confirmTextView = findViewById(R.id.confirm_textview);
        deviceIdEdit = findViewById(R.id.deviceid_edittext);
        secretEdit = findViewById(R.id.secret_edittext);
        closeImageView = findViewById(R.id.close_imageview);

        tvTitle.setText(title);
        confirmTextView.setOnClickListener(this);
        closeImageView.setOnClickListener(this);

        // The "language" value defaults to 0 when unset; only value 3 shrinks the device id field,
        // converting 4sp to pixels because setTextSize is given COMPLEX_UNIT_PX.
        int language = MMKVUtils.getInstance().getInt("language", 0);
        if(language == 3){
            deviceIdEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.sp2px(context,4.0F));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_imageview) {
            dismiss();
        } else {

            String deviceId = deviceIdEdit.getText().toString();
            // The device id is checked before the secret, so with both empty only the device id
            // toast shows.
            if (StringUtils.isEmpty(deviceId)) {
                ToastUtil.showToast(context.getString(R.string.please_input_auv_device_id));
                return;
            }
            String secret = secretEdit.getText().toString();
            if (StringUtils.isEmpty(secret)) {
                ToastUtil.showToast(context.getString(R.string.please_input_secret));
                return;
            }

            // The secret is persisted before the callback runs, so the stored value is already in
            // place when the listener is called.
            MMKVUtils.getInstance().saveString("initKey", secret);

            if (v.getId() == R.id.confirm_textview) {
                listener.onDialogButtonClick(deviceId, secret);
            }

            dismiss();
        }

    }

    //回调接口
    public interface OnDialogButtonClickListener {
        /**
         * Receives the field texts in the order device id, then secret.
         */
        void onDialogButtonClick(String deviceID, String secretID);
    }
}
