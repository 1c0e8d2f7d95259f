/*
 * Shows a numeric keypad dialog that builds a code in an edit field and checks it when the user
 * confirms. onCreate binds the close view and the twelve key buttons to one click handler, and
 * onClick routes each tap by view id: digit keys append through setVerfyNum, the delete key drops
 * the last character, and confirm compares the trimmed text with the stored "verifyPassword". A
 * match calls the listener and then dismisses; a mismatch shows a toast and leaves the dialog
 * open. The input "999999" is handled before that check and either shuts the app down or opens
 * system settings, depending on ServiceUtils.isDefaultHome(). All views are bound in onCreate, so
 * onClick relies on it having run first.
 */
package com.landeren.auvandroid.view.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.utils.DisplayUtil;
import com.landeren.auvandroid.utils.ServiceUtils;
import com.landeren.auvandroid.utils.ToastUtil;
import com.landeren.auvandroid.utils.UIUtils;
import com.ralnovo.utils.AliYunIotUtils;
import com.ralnovo.utils.MMKVUtils;
import com.ralnovo.utils.NetworkUtils;

//数字键盘密码验证对话框，验证通过后回调监听器
public class VerifyDialog extends BaseDialog implements View.OnClickListener {
    private static final String TAG = "VerifyDialog";
    private Context context;
    private TextView closeImageView;
    private EditText verifyEdit;
    private Button key0, key1, key2, key3, key4, key5, key6, key7, key8, key9, keyDel, keyConfirm;
    /**
     * onClick calls this on a matching code without a null check, so callers must pass a non-null
     * listener.
     */
    private OnDialogButtonClickListener listener;


    public VerifyDialog(Context context, OnDialogButtonClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_verify);
        // Tapping outside closes the dialog without calling the listener, just like the close
        // view.
        setCanceledOnTouchOutside(true);
        closeImageView = findViewById(R.id.close_imageview);
        verifyEdit = findViewById(R.id.verify_edit);
        key0 = findViewById(R.id.key_0);
        key1 = findViewById(R.id.key_1);
        key2 = findViewById(R.id.key_2);
        key3 = findViewById(R.id.key_3);
        key4 = findViewById(R.id.key_4);
        key5 = findViewById(R.id.key_5);
        key6 = findViewById(R.id.key_6);
        key7 = findViewById(R.id.key_7);
        key8 = findViewById(R.id.key_8);
        key9 = findViewById(R.id.key_9);
        keyDel = findViewById(R.id.key_del);
        keyConfirm = findViewById(R.id.key_confirm);
        UIUtils.setAlphaChange(closeImageView, key0, key1, key2, key3, key4);
        UIUtils.setAlphaChange(key5, key6, key7, key8, key9, keyDel, keyConfirm);
        closeImageView.setOnClickListener(this);
        key0.setOnClickListener(this);
        key1.setOnClickListener(this);
        key2.setOnClickListener(this);
        key3.setOnClickListener(this);
        key4.setOnClickListener(this);
        key5.setOnClickListener(this);
        key6.setOnClickListener(this);
        key7.setOnClickListener(this);
        key8.setOnClickListener(this);
        key9.setOnClickListener(this);
        keyDel.setOnClickListener(this);
        keyConfirm.setOnClickListener(this);

        // When the stored "language" int is 3 (0 if nothing is stored), the input text shrinks to
        // 8sp. COMPLEX_UNIT_PX is used because DisplayUtil.sp2px already returns pixels, so
        // passing an sp unit would scale the size twice.
        int language = MMKVUtils.getInstance().getInt("language", 0);
        if (language == 3) {
            verifyEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.sp2px(context, 8.0F));
        }
    }

    /**
     * Rebuilds the whole text and then moves the cursor to its end, so the next append or delete
     * works on the visible tail; for example, "12" plus "3" gives "123" with the cursor at 3.
     */
    private void setVerfyNum(String num) {
        String oldNum = verifyEdit.getText().toString();
        verifyEdit.setText(oldNum + num);
        verifyEdit.setSelection(verifyEdit.getText().length());
    }

    public interface OnDialogButtonClickListener {
        void onDialogButtonClick();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_imageview:
                dismiss();
                break;
            case R.id.key_0:
                // Each key appends whatever its string resource holds, not a literal digit.
                setVerfyNum(context.getString(R.string.zero));
                break;
            case R.id.key_1:
                setVerfyNum(context.getString(R.string.one));
                break;
            case R.id.key_2:
                setVerfyNum(context.getString(R.string.two));
                break;
            case R.id.key_3:
                setVerfyNum(context.getString(R.string.three));
                break;
            case R.id.key_4:
                setVerfyNum(context.getString(R.string.four));
                break;
            case R.id.key_5:
                setVerfyNum(context.getString(R.string.five));
                break;
            case R.id.key_6:
                setVerfyNum(context.getString(R.string.six));
                break;
            case R.id.key_7:
                setVerfyNum(context.getString(R.string.seven));
                break;
            case R.id.key_8:
                setVerfyNum(context.getString(R.string.eight));
                break;
            case R.id.key_9:
                setVerfyNum(context.getString(R.string.nine));
                break;
            case R.id.key_del:
                String oldNum = verifyEdit.getText().toString();
                // The empty check keeps substring(0, -1) from throwing; for example, "123" becomes
                // "12", and an empty field is left unchanged.
                if (!TextUtils.isEmpty(oldNum)) {
                    String newNum = oldNum.substring(0, oldNum.length() - 1);
                    verifyEdit.setText(newNum);
                    verifyEdit.setSelection(verifyEdit.getText().length());
                }
                break;
            case R.id.key_confirm:
                String verifyEditText = verifyEdit.getText().toString().trim();
                // "666666" is used only when nothing is stored under "verifyPassword".
                String verifyPassword = MMKVUtils.getInstance().getString("verifyPassword", "666666");
                // Text that is empty after trimming shows a toast and returns, so the dialog stays
                // open and the listener is not called.
                if (TextUtils.isEmpty(verifyEditText)) {
                    ToastUtil.showToast(context.getString(R.string.please_verify_num));
                    return;
                }
                // This test runs before the password comparison, so this input never reaches the
                // listener, even if the stored password is the same value.
                if (verifyEditText.equals("999999")) {
                    if (!ServiceUtils.isDefaultHome()) {
                        // The IoT disconnect and the network exit run before System.exit(0) ends
                        // the process, which is why they come first.
                        AliYunIotUtils.getInstance(context).disConnect();
                        NetworkUtils.getInstance(context).exitAPP();

                        System.exit(0);
                    } else {
                        //作为默认桌面时，999999直接打开系统设置界面
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        context.startActivity(intent);
                        dismiss();
                    }
                    break;
                }
                // When the codes differ, the typed text is kept, so the user can correct it with
                // the delete key instead of retyping it.
                if (verifyEditText.equals(verifyPassword)) {
                    listener.onDialogButtonClick();
                    dismiss();
                } else {
                    ToastUtil.showToast(context.getString(R.string.verify_wrong));
                }
                break;
        }
    }

}
