/*
 * Shows the tail of the app log file in a scrolling text view and uploads log files to an OSS
 * bucket. On create and on each new intent, initData reads the log on a worker thread and posts it
 * over EventBus. readLogSuccess receives it on the main thread, fills the view and calls refresh
 * to scroll to the end. The two upload buttons send either every file in the log directory or the
 * file named for the current time to upLoadLog. upLoadLog lazily builds one shared OSS client and
 * reports each result with a toast.
 */
package com.landeren.auvandroid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.config.SettingConfig;
import com.landeren.auvandroid.event.MessageEvent;
import com.landeren.auvandroid.utils.HttpRequest;
import com.landeren.auvandroid.utils.LogUtil;
import com.landeren.auvandroid.utils.ServiceUtils;
import com.landeren.auvandroid.utils.ToastUtil;
import com.landeren.auvandroid.utils.UIUtils;
import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.ralnovo.utils.MMKVUtils;

import java.io.File;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LogActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "LogActivity";
    private TextView rightTextView, titleTextView, logTextView, uploadAllTextView, uploadCurrentTextView;
    private RelativeLayout backLayout;
    private LinearLayout logLayout;
    //阿里OSS相关
    private OSS oss;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        // Registration must come before initData so the event posted by the worker thread finds a
        // subscriber; onDestroy undoes it.
        EventBus.getDefault().register(this);
        initView();
        initData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reloads the log when the activity is brought back with a new intent instead of being
        // recreated.
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initView() {
        rightTextView = findViewById(R.id.right_textview);
        titleTextView = findViewById(R.id.title_textview);
        logTextView = findViewById(R.id.log_textview);
        uploadAllTextView = findViewById(R.id.upload_all_textview);
        logLayout = findViewById(R.id.upload_log_layout);
        uploadCurrentTextView = findViewById(R.id.upload_current_textview);

        // Lets the text view scroll its own content, which refresh relies on when it calls
        // scrollTo.
        logTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        backLayout = findViewById(R.id.image_back_layout);
        titleTextView.setText(R.string.look_log);
        logTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        rightTextView.setVisibility(View.GONE);
        logLayout.setVisibility(View.VISIBLE);
        UIUtils.setAlphaChange(uploadAllTextView, uploadCurrentTextView);
        backLayout.setOnClickListener(this);
        uploadCurrentTextView.setOnClickListener(this);
        uploadAllTextView.setOnClickListener(this);
    }

    /**
     * Must run on the main thread because it touches views. It ends the loading dialog that
     * initData opened.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void readLogSuccess(MessageEvent messageEvent) {
        hideDialog();
        String message = messageEvent.getMessage();
        logTextView.setText(message);
        refresh();
    }

    private void initData() {
        showDialog(getString(R.string.loading_log));
        // The file is read on a worker thread so a large log does not block the UI; the dialog
        // stays up until readLogSuccess receives the event.
        ServiceUtils.getWorkerThreads().execute(() -> {
            String log = LogUtil.readLogFile();
            // Keeps only the last 10,000 characters: a 25,000-character log becomes
            // substring(15000), characters 15,000 to 24,999, so the newest entries are what is
            // shown.
            if (log.length() > 10000) {
                //过大的话，采用截取的
                log = log.substring(log.length() - 10000);
            }
            MessageEvent messageEvent = new MessageEvent(log);
            // Posted from the worker thread; the MAIN thread mode on readLogSuccess moves delivery
            // to the UI thread.
            EventBus.getDefault().post(messageEvent);
        });
    }

    private void initOSS() {
        // Builds the client once and reuses it for every later upload, including the several
        // uploads started by upload-all.
        if (oss == null) {
            // The provider fetches credentials from the app server path androidSTS instead of
            // taking keys configured here.
            OSSAuthCredentialsProvider credentialProvider = new OSSAuthCredentialsProvider(HttpRequest.serverUrl() + "androidSTS");
            //该配置类如果不设置，会有默认配置，具体可看该类
            ClientConfiguration conf = new ClientConfiguration();
            conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
            conf.setSocketTimeout(15 * 1000); // Socket超时15秒
            conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
            conf.setMaxErrorRetry(2); // 失败后最大重试次数2次
            // The endpoint is read from the ossEndpoint key in MMKV, falling back to the default
            // given here when the key is unset.
            oss = new OSSClient(this.getApplicationContext(), MMKVUtils.getInstance().getString("ossEndpoint", "https://oss-cn-beijing.aliyuncs.com"), credentialProvider, conf);
        }
    }

    private void upLoadLog(String fileName, String fileFullPath) {
        initOSS();
        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest("auv-android-log", fileName, fileFullPath);
        // 文件的CRC-64值，通过CRC-64算法计算文件得来，用于文件完整性校验。
        put.setCRC64(OSSRequest.CRC64Config.YES);
        // Progress is only logged; the screen shows nothing between start and completion except
        // the dialog.
        put.setProgressCallback((request, currentSize, totalSize) -> Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize));
        // The upload is asynchronous and its callbacks may arrive off the main thread, which is
        // why each dialog and toast call is wrapped in runOnUiThread.
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                LogUtil.d("PutObject", "UploadSuccess");
                LogUtil.d("ETag", result.getETag());
                LogUtil.d("RequestId", result.getRequestId());
                runOnUiThread(() -> {
                    hideDialog();
                    ToastUtil.showToast(getString(R.string.upload_success));
                });
                runOnUiThread(() -> ToastUtil.showToast(LogActivity.this.getString(R.string.upload_success)));
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常
                runOnUiThread(() -> {
                    hideDialog();
                    ToastUtil.showToast(getString(R.string.upload_fail));
                });
                // Either exception may be null depending on where the failure happened, so each is
                // checked before use.
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    LogUtil.e("ErrorCode", serviceException.getErrorCode());
                    LogUtil.e("RequestId", serviceException.getRequestId());
                    LogUtil.e("HostId", serviceException.getHostId());
                    LogUtil.e("RawMessage", serviceException.getRawMessage());
                }
            }
        });
    }

    public void refresh() {
        Handler h = new Handler();
        // Waits 200 ms so the text view can lay out the new text and getLineCount reflects it
        // before the scroll is computed.
        h.postDelayed(() -> {
            //内容总高度
            int scrollAmount = logTextView.getLineCount() * logTextView.getLineHeight();
            //上面scrollAmount得到的是内容总高度，下面getHeight()得到的是显示高度
            if ((scrollAmount > logTextView.getHeight())) {
                // With 120 lines of 20 px (2,400 px) in a 600 px view, this scrolls to y = 1,800
                // so the last line sits at the bottom; when the text fits, nothing scrolls.
                logTextView.scrollTo(0, scrollAmount - logTextView.getHeight());
            }
        }, 200);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back_layout:
                finish();
                break;
            case R.id.upload_all_textview:
                // Sends every file found in the log directory under its own name; one dialog
                // covers all of the uploads.
                File file = new File(SettingConfig.AUV_LOG_PATH_SDCARD_DIR);
                File[] files = file.listFiles();
                if (file.isDirectory() && file.exists() && files.length > 0) {
                    showDialog(getString(R.string.uploading_log));
                    for (File value : files) {
                        // The directory constant is joined to the file name with no separator
                        // added, so it must end with one.
                        upLoadLog(value.getName(), SettingConfig.AUV_LOG_PATH_SDCARD_DIR + value.getName());
                    }
                } else {
                    ToastUtil.showToast(LogActivity.this.getString(R.string.no_log));
                }
                break;
            case R.id.upload_current_textview:
                // Builds the current log file's name off the UI thread: the formatted time, an
                // underscore, the stored device name (empty if unset) and the fixed log suffix.
                ServiceUtils.getWorkerThreads().execute(new Runnable() {
                    @Override
                    public void run() {
                        Date date = new Date();
                        String currentTime = SettingConfig.AUV_LOG_FILE_SDF.format(date);
                        String fileName = currentTime + "_" + MMKVUtils.getInstance().getString("deviceName", "") + SettingConfig.AUV_LOG_NAME;
                        String fileFullPath = SettingConfig.AUV_LOG_PATH_SDCARD_DIR + fileName;
                        // The dialog has to be shown on the UI thread because this runnable runs
                        // on a worker thread.
                        runOnUiThread(() -> showDialog(getString(R.string.uploading_log)));
                        upLoadLog(fileName, fileFullPath);
                    }
                });
                break;
        }
    }
}
