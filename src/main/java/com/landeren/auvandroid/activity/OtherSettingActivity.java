/*
 * Shows a settings screen where three callback addresses are loaded from sharedPreferenceHelper
 * into text fields and written back when the save button is tapped. onCreate wires the views and
 * initData fills the fields. On every return to the screen, onResume runs updateView, so the
 * local-settings block and the save button follow the saveMode value in MMKVUtils. A single
 * onClick dispatches taps by view id: save, back, open the log screen, change the password through
 * a dialog, or open the system display settings. After the display settings open, the handler
 * field relaunches this screen after a delay.
 */
package com.landeren.auvandroid.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.config.SettingConfig;
import com.landeren.auvandroid.utils.ServiceUtils;
import com.landeren.auvandroid.utils.StringUtils;
import com.landeren.auvandroid.utils.ToastUtil;
import com.landeren.auvandroid.utils.UIUtils;
import com.landeren.auvandroid.view.dialog.UpdatePasswordDialog;
import com.ralnovo.utils.MMKVUtils;

public class OtherSettingActivity extends BaseActivity implements View.OnClickListener {

    private EditText passwordEditText;
    private TextView saveTextView;
    private RelativeLayout backLayout;
    private TextView rightTextView;
    private TextView titleTextView;
    private EditText callBackAddrEditText;
    private TextView hideSystemBarTextView;
    private TextView lookLogTextView;
    private int scrollToPosition = 0;
    private static final String TAG = "OtherSettingActivity";
    private TextView scanCodeCallBackEditText;
    private TextView frontVerifyEditText;
    private LinearLayout localLayout;
    private TextView updatePasswordTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pan mode shifts the window so the focused field stays visible above the soft keyboard,
        // instead of resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_other_setting);
        initView();
        initData();
    }

    private void initData() {
        // Each address falls back to an empty string when nothing is stored, so a first visit
        // shows blank fields. The keys must match the ones saveData writes.
        String callbackAddress = sharedPreferenceHelper.getString("callbackAddress", "");
        callBackAddrEditText.setText(callbackAddress);


        String scanCodeCallbackAddress = sharedPreferenceHelper.getString("scanCodeCallbackAddress", "");
        scanCodeCallBackEditText.setText(scanCodeCallbackAddress);


        String frontVerifyAddress = sharedPreferenceHelper.getString("frontVerifyAddress", "");
        frontVerifyEditText.setText(frontVerifyAddress);
    }

    private void initView() {
        rightTextView = findViewById(R.id.right_textview);
        titleTextView = findViewById(R.id.title_textview);
        titleTextView.setText(R.string.funcation_setting);
        backLayout = findViewById(R.id.image_back_layout);
        passwordEditText = findViewById(R.id.password_edittext);
        callBackAddrEditText = findViewById(R.id.call_back_address_edittext);
        saveTextView = findViewById(R.id.save_textview);
        hideSystemBarTextView = findViewById(R.id.hide_system_bar_text);
        lookLogTextView = findViewById(R.id.look_log_textview);
        scanCodeCallBackEditText = findViewById(R.id.scan_code_callback_edittext);
        frontVerifyEditText = findViewById(R.id.front_verify_edittext);
        localLayout = findViewById(R.id.local_setting_layout);
        passwordEditText = findViewById(R.id.password_edittext);
        passwordEditText.setText("666666");
        updatePasswordTextView = findViewById(R.id.update_password_textview);

        UIUtils.setAlphaChange(saveTextView, hideSystemBarTextView, lookLogTextView, updatePasswordTextView);

        // setFlags replaces all of the paint's flags with the underline flag, which is why
        // anti-aliasing is switched back on right after. The same pair of calls is applied to the
        // three link-style texts.
        lookLogTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        lookLogTextView.getPaint().setAntiAlias(true);

        hideSystemBarTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        hideSystemBarTextView.getPaint().setAntiAlias(true);

        updatePasswordTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        updatePasswordTextView.getPaint().setAntiAlias(true);

        backLayout.setOnClickListener(this);
        saveTextView.setOnClickListener(this);
        hideSystemBarTextView.setOnClickListener(this);
        lookLogTextView.setOnClickListener(this);
        updatePasswordTextView.setOnClickListener(this);

        // The shared title bar's right-hand text has no use on this screen, so it is hidden.
        rightTextView.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateView();
    }

    /**
     * saveMode defaults to 1 when unset. Only the value 1 shows the local-settings block and the
     * save button; any other value hides both, and saveData can then no longer be reached from
     * this screen.
     */
    private void updateView() {

        int saveMode = MMKVUtils.getInstance().getInt("saveMode", 1);
        if(saveMode == 1){
            localLayout.setVisibility(View.VISIBLE);
            saveTextView.setVisibility(View.VISIBLE);
        }else {
            saveTextView.setVisibility(View.GONE);
            localLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hide_system_bar_text:
                startActivity(new Intent(Settings.ACTION_DISPLAY_SETTINGS));
                // After the system display settings open, a message is posted with a 3000 ms
                // delay. When it fires, the handler starts this activity again, bringing the
                // settings screen back to the front.
                handler.sendEmptyMessageDelayed(0, 3000);
                break;
            case R.id.save_textview:
                saveData();
                break;
            case R.id.image_back_layout:
                finish();
                break;
            case R.id.look_log_textview:
                startActivity(new Intent(getApplicationContext(), LogActivity.class));
                break;
            case R.id.update_password_textview:
                updatePassWord();
                break;
        }
    }

    /**
     * The dialog hands back the new password, which is stored under verifyPassword even when
     * empty. Only a non-empty value is written to the password file, whose path joins the two
     * SettingConfig parts. The success toast shows in both cases.
     */
    private void updatePassWord() {
        new UpdatePasswordDialog(this, getString(R.string.update_password), newPassword -> {
            sharedPreferenceHelper.saveString("verifyPassword", newPassword);
            if(StringUtils.isNotEmpty(newPassword)){
                ServiceUtils.writePassWord(SettingConfig.AUV_PASS_PATH_SDCARD_DIR + SettingConfig.AUV_PASS_NAME, newPassword);
            }
            ToastUtil.showToast(getString(R.string.update_success));
        }).show();

    }

    /**
     * Copies all three fields to preferences exactly as typed, with no trimming or format check,
     * so an empty field clears the stored address. The success toast appears once, after all three
     * writes.
     */
    private void saveData() {
        String callbackAddress = callBackAddrEditText.getText().toString();
        sharedPreferenceHelper.saveString("callbackAddress", callbackAddress);


        String scanCodeCallbackAddress = scanCodeCallBackEditText.getText().toString();
        sharedPreferenceHelper.saveString("scanCodeCallbackAddress", scanCodeCallbackAddress);


        String frontVerifyAddress = frontVerifyEditText.getText().toString();
        sharedPreferenceHelper.saveString("frontVerifyAddress", frontVerifyAddress);
        ToastUtil.showToast(getString(R.string.save_successful));
    }

    /**
     * Handles every message the same way, ignoring what and obj, by starting OtherSettingActivity
     * from the base context. Only the delayed message posted in onClick reaches it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            startActivity(new Intent(getBaseContext(), OtherSettingActivity.class));
            super.handleMessage(msg);
        }
    };

    private void autoScrollView() {
        lookLogTextView.getViewTreeObserver().addOnGlobalLayoutListener(() -> computePosition());
    }

    private void computePosition() {
        Rect rect = new Rect();
        lookLogTextView.getWindowVisibleDisplayFrame(rect);
        int rootInvisibleHeight = lookLogTextView.getRootView().getHeight() - rect.bottom;
        if (rootInvisibleHeight > 150) {
            int[] location = new int[2];
            lookLogTextView.getLocationInWindow(location);

            int srollHeight = (location[1] + lookLogTextView.getHeight()) - rect.bottom;
            scrollToPosition += srollHeight;
        } else {
            scrollToPosition = 0;
        }
        lookLogTextView.scrollTo(0, scrollToPosition);
    }

}
