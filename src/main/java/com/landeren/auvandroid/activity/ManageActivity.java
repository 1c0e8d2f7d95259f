/*
 * Shows a management menu whose tappable views each open a management or settings screen, or go
 * back to the main screen. onCreate inflates the layout, and initView makes this activity the
 * click listener of all six views. As a result, every navigation choice is made in the one switch
 * in onClick.
 */
package com.landeren.auvandroid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.utils.GreenDaoHelper;
import com.landeren.auvandroid.utils.ServiceUtils;
import com.landeren.auvandroid.utils.ToastUtil;
import com.landeren.auvandroid.utils.UIUtils;

public class ManageActivity extends BaseActivity implements View.OnClickListener {

    private TextView cellManageTextView;
    private TextView modeTextView;
    private TextView cloudTextView;
    private TextView otherTextView;

    private TextView titleTextView;
    private TextView rightTextView;
    private RelativeLayout backLayout;
    private TextView timeTaskTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage);
        // initView must run after setContentView, because findViewById searches the inflated
        // layout and would find none of these views before it exists.
        initView();
    }

    private void initView() {
        cellManageTextView = (TextView) findViewById(R.id.cell_manage_textview);
        modeTextView = (TextView) findViewById(R.id.mode_setting_textview);
        cloudTextView = (TextView) findViewById(R.id.cloud_setting_textview);
        otherTextView = (TextView) findViewById(R.id.other_setting_textview);

        rightTextView = (TextView) findViewById(R.id.right_textview);
        titleTextView = (TextView) findViewById(R.id.title_textview);
        backLayout = (RelativeLayout) findViewById(R.id.image_back_layout);
        timeTaskTextView = (TextView) findViewById(R.id.time_task_textview);

        titleTextView.setText(R.string.manage);
        // The title bar's right-side view is hidden because this screen has no action for it.
        rightTextView.setVisibility(View.GONE);

        UIUtils.setAlphaChange(cellManageTextView, modeTextView, cloudTextView, otherTextView, backLayout, timeTaskTextView);
        cellManageTextView.setOnClickListener(this);
        modeTextView.setOnClickListener(this);
        cloudTextView.setOnClickListener(this);
        otherTextView.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        timeTaskTextView.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // The intent stays null when nothing should open from here: cell management with no
        // devices, and the back case, which starts its own intent. The check at the end then skips
        // startActivity.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.cell_manage_textview:
                // Cell management opens only if the device list read through GreenDaoHelper is
                // non-empty by ServiceUtils.isEmpty. Otherwise a toast asks the user to initialize
                // a device and no screen is started.
                if (!ServiceUtils.isEmpty(GreenDaoHelper.getInstance(getApplicationContext()).getAllDeviceList())) {
                    intent = new Intent(getApplicationContext(), CellManageActivity.class);
                } else {
                    ToastUtil.showToast(getString(R.string.please_init_device));
                }
                break;
            case R.id.mode_setting_textview:
                intent = new Intent(getApplicationContext(), ModeSettingActivity.class);
                break;
            case R.id.cloud_setting_textview:
                intent = new Intent(getApplicationContext(), CloudSettingActivity.class);
                break;
            case R.id.other_setting_textview:
                intent = new Intent(getApplicationContext(), OtherSettingActivity.class);
                break;
            case R.id.image_back_layout:
                // Back explicitly starts MainActivity and then finishes this activity, so this
                // screen is not left on the back stack.
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            case R.id.time_task_textview:
                intent = new Intent(getApplicationContext(), TimeTaskActivity.class);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    // Consumes every key event, so hardware keys have no effect on this screen.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return true;
    }
}
