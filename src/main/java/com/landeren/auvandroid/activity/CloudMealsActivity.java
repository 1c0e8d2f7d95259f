/*
 * Shows a QR code image for cloud depositing or collecting, chosen by the handMeals extra, and
 * closes itself after a countdown. initData reads the current intent. onNewIntent replaces that
 * intent first, so a reused instance shows the new mode. onStart starts a static CountDownHandler
 * that writes the remaining seconds into the title bar's right text, and onStop cancels it.
 */
package com.landeren.auvandroid.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.config.SettingConfig;

import java.io.File;
import java.lang.ref.WeakReference;

public class CloudMealsActivity extends BaseActivity implements View.OnClickListener {

    private TextView rightTextView;
    private TextView titleTextView;
    private TextView mealsTypeTextView;
    private RelativeLayout backLayout;
    private ImageView smallProgramImageView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_meals);
        initView();
        initData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in initData would still return the first intent.
        setIntent(intent);
        initData();
    }

    private TextView getTimeTextView() {
        return rightTextView;
    }

    @Override
    protected void onStart() {
        super.onStart();
        countDownHandler = new CountDownHandler(this);
        Message msg = new Message();
        msg.obj = 19000;
        countDownHandler.sendMessageDelayed(msg, 1000L);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (countDownHandler != null) {
            countDownHandler.removeCallbacksAndMessages(null);
            countDownHandler = null;
        }
    }

    private CountDownHandler countDownHandler;

    /**
     * Static and holding the activity weakly; each message carries the remaining milliseconds.
     */
    public static class CountDownHandler extends Handler {
        public final WeakReference<CloudMealsActivity> weakReference;

        public CountDownHandler(CloudMealsActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CloudMealsActivity activity = weakReference.get();
            int time = (Integer) msg.obj;
            activity.getTimeTextView().setText(String.valueOf(time / 1000));
            Message newMsg = Message.obtain();
            newMsg.obj = time - 1000;
            // Uses >=, so 1000 shows 1 and schedules 0, which shows 0 and then finishes: 20 ticks,
            // about 20 seconds after onStart.
            if (time >= 1000) {
                sendMessageDelayed(newMsg, 1000L);
            } else {
                activity.finish();
            }
        }
    }

    private void initView() {
        rightTextView = findViewById(R.id.right_textview);
        titleTextView = findViewById(R.id.title_textview);
        backLayout = findViewById(R.id.image_back_layout);
        smallProgramImageView = findViewById(R.id.small_program_imageview);
        mealsTypeTextView = findViewById(R.id.meals_type_textview);

        backLayout.setOnClickListener(this);
    }

    private void initData() {
        // The default of -1 matches neither branch, leaving the layout's texts and image
        // unchanged.
        int mealsType = getIntent().getIntExtra("handMeals", -1);
        if (mealsType == 1) {
            titleTextView.setText(R.string.scan_meals);
            // A missing image file falls back to the default icon.
            File file = new File(SettingConfig.AUV_PATH_SDCARD_DIR + "small_code.png");
            if (file.exists()) {
                // Setting resource 0 resets the stored URI, because ImageView ignores setImageURI
                // for the URI it already shows; this way a replaced file is reloaded.
                smallProgramImageView.setImageResource(0);
                smallProgramImageView.setImageURI(Uri.fromFile(file));
            } else {
                smallProgramImageView.setImageResource(R.mipmap.icon_small_default);
            }
            mealsTypeTextView.setText(R.string.scan_cloud_save_meals);
        } else if (mealsType == 2) {
            titleTextView.setText(R.string.scan_take_meals);
            File file = new File(SettingConfig.AUV_PATH_SDCARD_DIR + "small_take_code.png");
            if (file.exists()) {
                smallProgramImageView.setImageResource(0);
                smallProgramImageView.setImageURI(Uri.fromFile(file));
            } else {
                smallProgramImageView.setImageResource(R.mipmap.icon_small_default);
            }
            // The money extra is formatted into the payment tip shown under the code.
            String money = getIntent().getStringExtra("money");
            String payStr = getString(R.string.scan_cloud_take_meals);
            String payTips = String.format(payStr, money);
            mealsTypeTextView.setText(payTips);
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.image_back_layout) {
            finish();
        }
    }
}
