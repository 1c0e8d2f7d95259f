/*
 * Displays and maintains this device's cloud credentials (product key, device name, device secret,
 * app id), its cabinet structure, cell total, connection state and IoT card line, all read from
 * and written to sharedPreferenceHelper. Credentials arrive either from a scan-gun barcode parsed
 * as JSON or from the device-init HTTP response; both paths save them and then call connectAliYun,
 * whose outcome returns through IotConnectResult to update the label and the stored
 * "deviceConnectState" flag. A version check can download an APK, which is installed only when its
 * package name and signatures match this app. EventBus is registered in onCreate and unregistered
 * in onDestroy, and a sticky "syncCellSuccess" event refreshes the shown data.
 */
package com.landeren.auvandroid.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.config.SettingConfig;
import com.landeren.auvandroid.event.MessageEvent;
import com.ralnovo.listener.OnHttpResponseListener;
import com.landeren.auvandroid.listener.OnHttpResponseListenerImpl;
import com.landeren.auvandroid.model.AuvBoardInfo;
import com.landeren.auvandroid.model.CellStateModel;
import com.landeren.auvandroid.model.DeviceInfoModel;
import com.landeren.auvandroid.model.DeviceInitModel;
import com.landeren.auvandroid.model.UpdateVersionInfoModel;
import com.landeren.auvandroid.utils.GreenDaoHelper;
import com.landeren.auvandroid.utils.HttpRequest;
import com.landeren.auvandroid.utils.JSON;
import com.landeren.auvandroid.utils.LogUtil;
import com.landeren.auvandroid.utils.ScanGunKeyEventUtils;
import com.landeren.auvandroid.utils.ServiceUtils;
import com.landeren.auvandroid.utils.StringUtils;
import com.landeren.auvandroid.utils.ToastUtil;
import com.landeren.auvandroid.utils.UIUtils;
import com.landeren.auvandroid.view.dialog.DeviceInitDialog;
import com.landeren.auvandroid.view.dialog.MessageDialog;
import com.ralnovo.listener.LinkKitConnectListener;
import com.ralnovo.model.AUVBoardCellInit;
import com.ralnovo.utils.AliYunIotUtils;
import com.ralnovo.utils.MMKVUtils;
import com.ralnovo.utils.NetworkUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Function: 设备信息
 */
public class CloudSettingActivity extends BaseActivity implements View.OnClickListener, LinkKitConnectListener, AliYunIotUtils.IotConnectListener {
    private static final String TAG = "CloudSettingActivity";

    private RelativeLayout backLayout;
    private TextView rightTextView;
    private TextView titleTextView;
    private TextView deviceNameTextView;
    private TextView deviceSecretTextView;
    private TextView prductKeyTextView;
    private TextView connectStateTextView;
    private TextView checkUpdateTextView;
    private TextView versionTextView;
    private TextView appIdTextView;
    private TextView deviceStructureTextView;
    private TextView cellSumTextView;
    private TextView iotCardTextView;
    /**
     * Holds the stored deviceName as it was just before a successful device init saved new
     * credentials; sendCellStatue compares it with the current deviceName to detect that the
     * device identity changed. It stays unset until initDevice succeeds.
     */
    private String oldDeviceId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initData, because initData writes straight into the views it
        // looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_setting);
        EventBus.getDefault().register(this);
        initView();
        initData();
        initScanCode();
        initHardWare();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Fills the screen from stored values, wires this activity as the IoT listener, and starts a
     * connection attempt when the device is not known to be connected.
     */
    private void initData() {
        prductKeyTextView.setText(R.string.no_setting);
        deviceNameTextView.setText(R.string.no_setting);
        deviceSecretTextView.setText(R.string.no_setting);
        setDeviceData();
        // Writes back the structure and cell texts that setDeviceData just read, so these two keys
        // hold exactly what is shown.
        sharedPreferenceHelper.saveString("deviceStruct", deviceStructureTextView.getText().toString());
        sharedPreferenceHelper.saveString("cellCount", cellSumTextView.getText().toString());
        // Registers this activity for both callback kinds, so connection results come back to
        // onError, onConnectSuccess and IotConnectResult.
        AliYunIotUtils.getInstance(this).setLinkKitConnectListener(this);
        AliYunIotUtils.getInstance(this).setIotConnectListener(this);
        //判断连接状态
        if (sharedPreferenceHelper.getBoolean("deviceConnectState", false) && ServiceUtils.isNetworkConnected(getApplicationContext())) {
            connectStateTextView.setText(getString(R.string.connect));
            Drawable drawable = getResources().getDrawable(R.mipmap.icon_connect);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            connectStateTextView.setCompoundDrawables(drawable, null, null, null);
        } else {
            connectStateTextView.setText(getString(R.string.no_connect));
            Drawable drawable = getResources().getDrawable(R.mipmap.icon_no_connect);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            connectStateTextView.setCompoundDrawables(drawable, null, null, null);
            connectAliYun();
        }
        // The downloader must be set up before FileDownloader.getImpl() is used by the QR-code and
        // APK downloads.
        FileDownloader.setup(getApplicationContext());
        initCard();

    }

    /**
     * 查询流量卡
     */
    private void initCard() {
        // The text changes only when a card id is stored; otherwise the view keeps its layout
        // text. For id "C1" and flow "2GB", the view shows "C1" followed by the allow_ance string
        // formatted with "2GB".
        String iotCardId = sharedPreferenceHelper.getString("iotCardId", "");
        if (StringUtils.isNotEmpty(iotCardId)) {
            String flow = sharedPreferenceHelper.getString("flow", "");
            String flowTips = String.format(getString(R.string.allow_ance), flow);
            iotCardTextView.setText(iotCardId + flowTips);
        }
    }


    //获取各类设备信息
    private void setDeviceData() {
        // Each of the six keys is shown when non-empty and otherwise the view is cleared to "". It
        // runs at start-up, after a cell-sync event and from clearData, so it always mirrors the
        // stored values.
        String productKey = sharedPreferenceHelper.getString("productKey", "");
        if (StringUtils.isNotEmpty(productKey)) {
            prductKeyTextView.setText(productKey);
        } else {
            prductKeyTextView.setText("");
        }

        String deviceName = sharedPreferenceHelper.getString("deviceName", "");
        if (StringUtils.isNotEmpty(deviceName)) {
            deviceNameTextView.setText(deviceName);
        } else {
            deviceNameTextView.setText("");
        }
        String deviceSecret = sharedPreferenceHelper.getString("deviceSecret", "");
        if (StringUtils.isNotEmpty(deviceSecret)) {
            deviceSecretTextView.setText(deviceSecret);
        } else {
            deviceSecretTextView.setText("");
        }
        String appId = sharedPreferenceHelper.getString("appId", "");
        if (StringUtils.isNotEmpty(appId)) {
            appIdTextView.setText(appId);
        } else {
            appIdTextView.setText("");
        }
        String deviceStruct = sharedPreferenceHelper.getString("deviceStruct", "");
        if (StringUtils.isNotEmpty(deviceStruct)) {
            deviceStructureTextView.setText(deviceStruct);
        } else {
            deviceStructureTextView.setText("");
        }
        String cellCount = sharedPreferenceHelper.getString("cellCount", "");
        if (StringUtils.isNotEmpty(cellCount)) {
            cellSumTextView.setText(cellCount);
        } else {
            cellSumTextView.setText("");
        }

    }

    /**
     * 连接阿里云平台
     */
    private void connectAliYun() {
        //读取设备三元组
        String productKey = sharedPreferenceHelper.getString("productKey", "");
        // A connection is attempted only when all three credentials are non-empty; if any is
        // missing, the method returns silently without a dialog or toast.
        String deviceName = sharedPreferenceHelper.getString("deviceName", "");
        String deviceSecret = sharedPreferenceHelper.getString("deviceSecret", "");
        if (StringUtils.isNotEmpty(productKey) && StringUtils.isNotEmpty(deviceName) && StringUtils.isNotEmpty(deviceSecret)) {
            // The progress dialog is shown before the network check, so the no-network branch must
            // hide it itself; on the connect branch it is hidden later by onError,
            // onConnectSuccess, connectSuccess or connectFailed.
            showDialog(getString(R.string.connecting));
            if (!NetworkUtils.getInstance(this).isNetworkConnected()) {
                ToastUtil.showToast("未检测到网络，请检查网络是否连接");
                hideDialog();
            } else {
                // init must receive the credentials before connectAliYun is called on the same
                // singleton.
                AliYunIotUtils.getInstance(this).init(getApplicationContext(), deviceName, productKey, deviceSecret);
                AliYunIotUtils.getInstance(this).connectAliYun(3, 5, false);
            }
        }
    }

    /**
     * 扫描枪扫码获取设备信息
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event is routed to the scan-gun parser, and its return value tells Android
        // whether the event was consumed.
        return scanGunKeyEventUtils.analysisKeyEvent(event);
    }

    private void initView() {
        deviceNameTextView = findViewById(R.id.deviceid_textview);
        deviceSecretTextView = findViewById(R.id.device_secret_textview);
        prductKeyTextView = findViewById(R.id.product_key_textview);
        connectStateTextView = findViewById(R.id.connect_state_textview);
        rightTextView = findViewById(R.id.right_textview);
        titleTextView = findViewById(R.id.title_textview);
        backLayout = findViewById(R.id.image_back_layout);
        checkUpdateTextView = findViewById(R.id.update_textview);
        versionTextView = findViewById(R.id.version_textview);
        appIdTextView = findViewById(R.id.appid_textview);
        deviceStructureTextView = findViewById(R.id.device_structure_textview);
        cellSumTextView = findViewById(R.id.cell_sum_textview);
        iotCardTextView = findViewById(R.id.iot_cart_id_textview);
        // The version label comes from the installed app's version name.
        versionTextView.setText(ServiceUtils.getAppVersionName());
        titleTextView.setText(R.string.device_info);
        rightTextView.setText(R.string.init_device);
        rightTextView.setTextColor(getResources().getColor(R.color.blue));
        UIUtils.setAlphaChange(checkUpdateTextView, rightTextView);
        //设置下划线
        checkUpdateTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        checkUpdateTextView.getPaint().setAntiAlias(true);
        checkUpdateTextView.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        rightTextView.setOnClickListener(this);
    }

    /**
     * 初始化扫描枪
     * 扫描成功设置上传数据
     */
    private void initScanCode() {
        // Without a scan-gun helper no barcode listener is attached, and scanned text is never
        // turned into credentials.
        if (scanGunKeyEventUtils != null) {

            scanGunKeyEventUtils.setOnBarCodeCatchListener(new ScanGunKeyEventUtils.OnScanSuccessListener() {
                @Override
                public void onScanSuccess(String barcode) {
                    if (StringUtils.isNotEmpty(barcode)) {
                        LogUtil.d(TAG, "barcode length:" + barcode.length());
                        // The lock is held on the anonymous listener object, not on the activity.
                        synchronized (this) {
                            handDeviceInfo(barcode);
                        }
                    }
                }
            });
        }
    }

    //处理扫描获取的设备信息
    private void handDeviceInfo(String barcode) {
        LogUtil.d(TAG, "handDeviceInfo::");
        // The barcode text is treated as JSON for DeviceInfoModel. If parsing yields null, nothing
        // is saved, and connectAliYun then retries with whatever credentials were stored before.
        DeviceInfoModel deviceInfoModel = JSON.parseObject(barcode, DeviceInfoModel.class);
        saveDeviceInfo(deviceInfoModel);
        connectAliYun();

    }

    //保存设备信息并展示
    private void saveDeviceInfo(DeviceInfoModel deviceInfoModel) {
        // Only non-empty fields overwrite the stored values, except deviceName, which falls back
        // to "auv_local". For example, a model holding only productKey "pk" stores "pk", sets
        // deviceName to "auv_local", and leaves the secret and app id as they were.
        if (deviceInfoModel != null) {
            LogUtil.d(TAG, "handDeviceInfo::222");
            if (StringUtils.isNotEmpty(deviceInfoModel.getProductKey())) {
                sharedPreferenceHelper.saveString("productKey", deviceInfoModel.getProductKey());
                prductKeyTextView.setText(deviceInfoModel.getProductKey());
            }
            if (StringUtils.isNotEmpty(deviceInfoModel.getDeviceName())) {
                sharedPreferenceHelper.saveString("deviceName", deviceInfoModel.getDeviceName());
                deviceNameTextView.setText(deviceInfoModel.getDeviceName());
            } else {
                //默认DeviceName
                sharedPreferenceHelper.saveString("deviceName", "auv_local");
                deviceNameTextView.setText("auv_local");
            }
            if (StringUtils.isNotEmpty(deviceInfoModel.getDeviceSecret())) {
                sharedPreferenceHelper.saveString("deviceSecret", deviceInfoModel.getDeviceSecret());
                deviceSecretTextView.setText(deviceInfoModel.getDeviceSecret());
            }

            if (StringUtils.isNotEmpty(deviceInfoModel.getAppId())) {
                sharedPreferenceHelper.saveString("appId", deviceInfoModel.getAppId());
                appIdTextView.setText(deviceInfoModel.getAppId());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The update link checks for a new version, the right-hand title text opens the
        // device-init dialog, and the back area returns to ManageActivity.
        switch (v.getId()) {
            case R.id.update_textview:
                checkAppVersion();
                break;
            case R.id.right_textview:
                if (ServiceUtils.isNetworkConnected(getApplicationContext())) {
                    // The dialog callback compares the stored deviceName with the entered
                    // deviceMac, not with deviceId. Init runs only when they differ, so
                    // re-entering the current device name just shows a toast.
                    DeviceInitDialog mDeviceInitDialog = new DeviceInitDialog(this, getString(R.string.init_device), (deviceMac, deviceId) -> {
                        // This local variable shadows the field of the same name; the field is not
                        // changed here.
                        String oldDeviceId = sharedPreferenceHelper.getString("deviceName", "");
                        if (!oldDeviceId.equals(deviceMac)) {
                            initDevice(deviceMac, deviceId);
                        } else {
                            ToastUtil.showToast(getString(R.string.device_id_same));
                        }

                    });
                    mDeviceInitDialog.show();
                } else {
                    ToastUtil.showToast(getString(R.string.please_check_intrnet));
                }
                break;
            case R.id.image_back_layout:
                // finish() removes this screen after ManageActivity is started, so it does not
                // stay on the back stack.
                startActivity(new Intent(getApplicationContext(), ManageActivity.class));
                finish();

                break;
            default:
                break;
        }
    }

    /**
     * 电芯同步成功后刷新设备信息
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void openCellResult(MessageEvent messageEvent) {
        // Because the subscription is sticky, a result posted before registration is still
        // delivered; it is ignored unless this activity is in the foreground.
        if (!ServiceUtils.isForeground(this)) {
            return;
        }

        String commandResult = messageEvent.getCommandResult();
        if (StringUtils.isNotEmpty(commandResult)) {
            // Only the "syncCellSuccess" result refreshes the shown device data; any other command
            // result is ignored.
            if ("syncCellSuccess".equals(commandResult)) {
                setDeviceData();
            }
        }

    }

    /**
     * 设备信息初始化接口
     */
    private void initDevice(String deviceMac, String deviceId) {
        // Network is checked again because time may have passed since the dialog was opened.
        if (!ServiceUtils.isNetworkConnected(getApplicationContext())) {
            ToastUtil.showToast(getString(R.string.please_check_intrnet));
            return;
        }
        // The MQTT link is dropped before requesting new init data, so the old credentials are no
        // longer connected when the new ones are saved.
        showDialog();
        //初始化设备,先断开MQTT连接
        AliYunIotUtils.getInstance(this).disConnect();
        HttpRequest.deviceInit(0, deviceMac, deviceId, new OnHttpResponseListenerImpl(new OnHttpResponseListener() {
            @Override
            public void onHttpSuccess(int requestCode, String resultData, String message) {
                LogUtil.d(TAG, "onHttpSuccess::");
                // A null parse result falls to the else branch and is treated as a download
                // failure.
                DeviceInitModel deviceInitModel = JSON.parseObject(resultData, DeviceInitModel.class);
                if (deviceInitModel != null) {
                    // oldDeviceId must be captured here, before handDevice saves the new
                    // credentials, or sendCellStatue would compare the new name with itself.
                    oldDeviceId = sharedPreferenceHelper.getString("deviceName", "");
                    //先清除初始化的基本数据
                    GreenDaoHelper.getInstance(getApplicationContext()).deleteInitData();
                    //保存初始化数据到本地
                    MMKVUtils.getInstance().saveString("deviceInit", resultData);
                    new LogUtil();
                    hideDialog();
                    handDevice(deviceInitModel);
                    ToastUtil.showToast(getString(R.string.init_device_info_success));
                } else {
                    hideDialog();
                    String hint = message;
                    // An empty server message, or one equal to the generic "check network" text,
                    // is replaced by a more specific download-failure hint.
                    if (StringUtils.isEmpty(hint) || getString(R.string.please_check_intrnet).equals(message)) {
                        hint = "设备信息下载失败，请确保网络畅通";
                    }
                    String finalHint = hint;
                    // Toasts in the failure paths are posted with runOnUiThread.
                    runOnUiThread(() -> ToastUtil.showToast(finalHint));
                }

            }

            @Override
            public void onHttpError(int requestCode, String error) {
                hideDialog();
                LogUtil.d(TAG, "onHttpError::resultMsg:" + error);
                // Any HTTP error gives the same download-failure toast, whatever the error text
                // is.
                runOnUiThread(() -> ToastUtil.showToast("设备信息下载失败，请确保网络畅通"));
            }

            @Override
            public void onHttpResponse(int requestCode, String resultJson, Exception e) {

            }
        }));

    }

    //清除数据
    private void clearData() {
        // Empties all six stored display keys, redraws them as blank, marks the device as
        // disconnected both on screen and in storage, and drops the MQTT link.
        sharedPreferenceHelper.saveString("productKey", "");
        sharedPreferenceHelper.saveString("deviceName", "");
        sharedPreferenceHelper.saveString("deviceSecret", "");
        sharedPreferenceHelper.saveString("appId", "");
        sharedPreferenceHelper.saveString("deviceStruct", "");
        sharedPreferenceHelper.saveString("cellCount", "");
        //展示
        setDeviceData();
        //连接状态
        connectStateTextView.setText(getString(R.string.no_connect));
        Drawable drawable = getResources().getDrawable(R.mipmap.icon_no_connect);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        connectStateTextView.setCompoundDrawables(drawable, null, null, null);
        sharedPreferenceHelper.saveBoolean("deviceConnectState", false);
        //断开MQTT连接
        AliYunIotUtils.getInstance(this).disConnect();
    }


    /**
     * 处理初始化设备返回数据
     * 保存设备信息到本地数据库中
     */
    private void handDevice(DeviceInitModel deviceInitModel) {

        // Boards are numbered for every struct entry; the layout itself is kept as deviceInit, from
        // which BaseActivity.initCellState builds the boards. cellCount sums getCellSum over all entries,
        // e.g. entries with 10, 12 and 8 cells give 30.
        List<AuvBoardInfo> struct = deviceInitModel.getStruct();
        // Structure, cell count and customer phone are updated only when the struct list is
        // non-empty; the QR-code downloads and the credential step below run in either case.
        if (ServiceUtils.isNotEmpty(struct)) {
            int boardNo = 0;
            int cellCount = 0;
            for (AuvBoardInfo model : struct) {
                List<CellStateModel> cellList = model.getCellList();
                if (model.getBoardList() != null) {
                    for (int i = 0; i < model.getBoardList().size(); i++) {
                        AUVBoardCellInit boardCellInit = new AUVBoardCellInit();
                        boardNo++;
                        boardCellInit.setBoardNo(boardNo);
                        boardCellInit.setCellCount(model.getBoardList().get(i).getCellNum());
                    }
                } else {
                    AUVBoardCellInit boardCellInit = new AUVBoardCellInit();
                    boardNo++;
                    boardCellInit.setBoardNo(boardNo);
                    boardCellInit.setCellCount(model.getCellSum());
                }

                // Every entry adds its getCellSum, whichever of the two board branches above it
                // took.
                cellCount = cellCount + model.getCellSum();
                if (cellList != null) {
                    for (CellStateModel cellStateModel : cellList) {
                        // Each cell is tagged with its entry's main board before it is looked up
                        // and saved.
                        cellStateModel.setBoardId(model.getMainBoard());
                        CellStateModel dbCell = GreenDaoHelper.getInstance(getApplicationContext()).getByCellNo(cellStateModel.getCellNo());
                        // A cell is inserted only when no row with the same cell number exists, so
                        // an existing row is kept as it is rather than overwritten.
                        if (dbCell == null) {
                            //保存到数据库
                            GreenDaoHelper.getInstance(getApplicationContext()).insertCellState(cellStateModel);
                        }
                    }
                }
            }

            String oneDivice = getString(R.string.one_device);
            String deviceCount = getString(R.string.one_many_device);
            // One entry shows one_device; otherwise one_many_device is formatted with size minus
            // one, so three entries display 2.
            if (struct.size() == 1) {
                deviceStructureTextView.setText(oneDivice);
            } else {
                deviceStructureTextView.setText(String.format(deviceCount, struct.size() - 1));
            }

            cellSumTextView.setText(String.valueOf(cellCount));
            // The texts just shown are stored, and setDeviceData reads them back on the next
            // start.
            sharedPreferenceHelper.saveString("deviceStruct", deviceStructureTextView.getText().toString());
            sharedPreferenceHelper.saveString("cellCount", cellSumTextView.getText().toString());
            sharedPreferenceHelper.saveString("customerPhone", deviceInitModel.getCustomerPhone());

        }
        String saveCodeUrl = deviceInitModel.getSaveCodeUrl();
        String takeCodeUrl = deviceInitModel.getTakeCodeUrl();
        //下载二维码
        downLoadSmallCode(saveCodeUrl, "small_code.png");
        downLoadSmallCode(takeCodeUrl, "small_take_code.png");
        //云平台信息
        DeviceInfoModel ciaModel = deviceInitModel.getCIA();
        // When the response carries cloud credentials, they are saved and a connection starts. A
        // successful connection then reaches sendCellStatue, which compares against the
        // oldDeviceId captured in initDevice.
        if (ciaModel != null) {
            saveDeviceInfo(ciaModel);
            //连接阿里云平台
            connectAliYun();
        }

    }

    // 检测版本更新
    private void checkAppVersion() {
        showDialog(getString(R.string.check_update_version));
        // The installed version code is read once and reused inside the callback for the
        // comparison.
        long currentCode = getAppVersionCode();
        HttpRequest.checkVersion(0, currentCode, new OnHttpResponseListenerImpl(new OnHttpResponseListener() {
            @Override
            public void onHttpSuccess(int requestCode, String resultData, String message) {
                LogUtil.d(TAG, "onHttpSuccess::resultData:" + resultData);
                hideDialog();
                UpdateVersionInfoModel versionModel = JSON.parseObject(resultData, UpdateVersionInfoModel.class);
                if (versionModel != null) {
                    // An update is offered only when the server code is strictly greater; with
                    // current 12, a server value of 13 opens the dialog and 12 shows no_update.
                    if (currentCode < versionModel.getVersionCode()) {
                        //更新新版本
                        showUpdateDialog(versionModel);
                    } else {
                        ToastUtil.showToast(getString(R.string.no_update));
                    }
                } else {
                    // A null parse result, like an HTTP error below, is reported as "no update"
                    // rather than as a failure.
                    ToastUtil.showToast(getString(R.string.no_update));
                }
            }

            @Override
            public void onHttpError(int requestCode, String error) {
                LogUtil.d(TAG, "onHttpError::resultMsg:" + error);
                hideDialog();
                ToastUtil.showToast(getString(R.string.no_update));
            }

            @Override
            public void onHttpResponse(int requestCode, String resultJson, Exception e) {

            }
        }));
    }

    //显示更新dialog
    private void showUpdateDialog(UpdateVersionInfoModel updateVersionModel) {
        // The dialog title is found_new_version followed directly by the server's version name;
        // only a confirm result starts the APK download.
        String updateVersion = getString(R.string.found_new_version) + updateVersionModel.getVersionName();
        MessageDialog mMsgDialog = new MessageDialog(this, updateVersion, updateVersionModel.getUpdateDescription(), confirmBtn -> {
            if (confirmBtn) {
                ToastUtil.showToast(getString(R.string.start_update_version));
                downLoadAppVersion(updateVersionModel.getDownloadUrl());
            }
        });
        mMsgDialog.show();
    }


    /**
     * 下载小二维码
     */
    private void downLoadSmallCode(String url, String fileName) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        // mkdir creates only the last folder level, so the parent directories must already exist.
        File auvFile = new File(SettingConfig.AUV_PATH_SDCARD_DIR);
        if (!auvFile.exists()) {
            auvFile.mkdir();
        }
        String saveSmallCodePath = auvFile.getPath() + "/" + fileName;
        File queryFile = new File(saveSmallCodePath);
        // Any earlier file with the same name is deleted first, so the download writes a new copy.
        if (queryFile.exists()) {
            queryFile.delete();
        }
        // The listener only logs completion and errors; nothing on screen changes for either
        // outcome.
        FileDownloader.getImpl().create(url)
                .setPath(saveSmallCodePath)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask baseDownloadTask, int i, int i1) {

                    }

                    @Override
                    protected void progress(BaseDownloadTask baseDownloadTask, int i, int i1) {

                    }

                    @Override
                    protected void paused(BaseDownloadTask baseDownloadTask, int i, int i1) {

                    }

                    @Override
                    protected void completed(BaseDownloadTask baseDownloadTask) {
                        LogUtil.d(TAG, "completed::task.getId():" + baseDownloadTask.getId());
                    }

                    @Override
                    protected void error(BaseDownloadTask baseDownloadTask, Throwable throwable) {
                        LogUtil.d(TAG, "error::task.getId():" + baseDownloadTask.getId());
                    }

                    @Override
                    protected void warn(BaseDownloadTask baseDownloadTask) {

                    }
                }).start();
    }


    /**
     * 下载新版本
     */
    private void downLoadAppVersion(String url) {
        // The APK always goes to the same file name, and an earlier download is deleted first.
        File auvFile = new File(SettingConfig.AUV_UPDATE_PATH_SDCARD_DIR);
        if (!auvFile.exists()) {
            auvFile.mkdir();
        }
        String saveSmallCodePath = auvFile.getPath() + "/update_auv.apk";
        File queryFile = new File(saveSmallCodePath);
        if (queryFile.exists()) {
            queryFile.delete();
        }
        FileDownloader.getImpl().create(url)
                .setPath(saveSmallCodePath)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask baseDownloadTask, int i, int i1) {

                    }

                    @Override
                    protected void progress(BaseDownloadTask baseDownloadTask, int i, int i1) {

                    }

                    @Override
                    protected void paused(BaseDownloadTask baseDownloadTask, int i, int i1) {

                    }

                    @Override
                    protected void completed(BaseDownloadTask baseDownloadTask) {
                        LogUtil.d(TAG, "completed::task.getId():" + baseDownloadTask.getId());
                        //安装APK
                        installAPK(new File(SettingConfig.AUV_UPDATE_PATH_SDCARD_DIR + "update_auv.apk"));
                    }

                    @Override
                    protected void error(BaseDownloadTask baseDownloadTask, Throwable throwable) {
                        LogUtil.d(TAG, "error::task.getId():" + baseDownloadTask.getId());
                    }

                    @Override
                    protected void warn(BaseDownloadTask baseDownloadTask) {
                    }
                }).start();
    }

    /**
     * 获取软件versionCode
     */
    private long getAppVersionCode() {
        // Stays 0 when the package lookup throws, and then any positive server version code counts
        // as newer.
        long appVersionCode = 0;
        try {
            PackageInfo httpPackageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // From Android P the long version code is read; older releases read the int
            // versionCode field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                appVersionCode = httpPackageInfo.getLongVersionCode();
            } else {
                appVersionCode = httpPackageInfo.versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appVersionCode;
    }


    private void installAPK(File dstFile) {
        Log.d(TAG, "installAPK::");
        // A missing file ends the install quietly, with no toast.
        if (!dstFile.exists()) {
            return;
        }
        // An archive that fails the package and signature check is deleted, so it cannot be
        // installed later from the same path.
        if (!isSignedAsThisApp(dstFile)) {
            Log.d(TAG, "installAPK::package or signature mismatch");
            dstFile.delete();
            return;
        }
        Log.d(TAG, "installAPK::11");
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String packageName = getPackageName();
            String authority = packageName + ".provider";
            Uri uriForFile = FileProvider.getUriForFile(getApplicationContext(), authority, new File(dstFile.getPath()));
            installIntent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
        } else {
            // On older releases a plain file URI is used, and the new-task flag is set instead.
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.setDataAndType(Uri.fromFile(dstFile), "application/vnd.android.package-archive");
        }
        startActivity(installIntent);
    }

    /**
     * Returns true only when the archive parses, declares this app's package name, and has a
     * non-empty signature set equal to the installed app's. Comparing sets ignores order and
     * duplicates; any exception yields false.
     */
    private boolean isSignedAsThisApp(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)
                    || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
                return false;
            }
            PackageInfo selfInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (selfInfo.signatures == null || selfInfo.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(selfInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 连接失败
     */
    private void connectFailed() {
        LogUtil.d(TAG, "connectFailed::");
        // The stored flag is what initData reads on the next start to decide whether to show
        // "connected" or to reconnect.
        sharedPreferenceHelper.saveBoolean("deviceConnectState", false);
        connectStateTextView.setText(getString(R.string.no_connect));
        Drawable drawable = getResources().getDrawable(R.mipmap.icon_no_connect);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        connectStateTextView.setCompoundDrawables(drawable, null, null, null);
        hideDialog();
    }

    private void connectSuccess() {
        LogUtil.d(TAG, "connectSuccess::");
        connectStateTextView.setText(getString(R.string.connect));
        Drawable drawable = getResources().getDrawable(R.mipmap.icon_connect);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        connectStateTextView.setCompoundDrawables(drawable, null, null, null);
        // Marking the flag true lets the next initData skip reconnecting while a network is
        // present.
        sharedPreferenceHelper.saveBoolean("deviceConnectState", true);
        //发送电芯状态
        sendCellStatue();
        // The IoT card line is refreshed on every successful connection.
        initCard();
        hideDialog();
    }

    /**
     * 发送电芯状态
     */
    private void sendCellStatue() {
        String deviceId = sharedPreferenceHelper.getString("deviceName", "");
        //判断是否更新设备ID，如果更新ID从上传新的电芯信息
        if (StringUtils.isNotEmpty(oldDeviceId) && StringUtils.isNotEmpty(deviceId) && !oldDeviceId.equals(deviceId)) {
            LogUtil.d(TAG, "onError::oldDeviceId:" + oldDeviceId + ",curDeviceId:" + deviceId);
            //发送电芯状态
            if (hardwareControlService != null) {
                // The send runs on a worker thread and is skipped when no hardware service is
                // bound.
                ServiceUtils.getWorkerThreads().execute(() -> {
                    //发送初始化信息
                    hardwareControlService.sendCellStatus(getApplicationContext());
                });
            }

        }
    }

    @Override
    public void onError(int code, String error) {
        // This only logs and hides the dialog; the connection label changes only through
        // IotConnectResult.
        LogUtil.d(TAG, "onError::code:" + code + "error:" + error);
        hideDialog();
    }

    @Override
    public void onConnectSuccess() {
        LogUtil.d(TAG, "onConnectSuccess::");
        // Only the dialog is hidden here; the label and stored flag are updated only through
        // IotConnectResult.
        hideDialog();
    }

    /**
     * IOT平台连接回调
     */
    @Override
    public void IotConnectResult(boolean success) {
        // Toasts are posted through runOnUiThread, while connectSuccess and connectFailed update
        // the views on whatever thread delivers this callback.
        LogUtil.d(TAG, "IotConnectResult::success:" + success);
        if (success) {
            runOnUiThread(() -> ToastUtil.showToast(this, "IOT平台连接成功"));
            connectSuccess();
        } else {
            runOnUiThread(() -> ToastUtil.showToast(this, "IOT连接失败，请确保网络畅通"));
            connectFailed();
        }

    }
}
