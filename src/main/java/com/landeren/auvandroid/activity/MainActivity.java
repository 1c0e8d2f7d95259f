/*
 * Drives the home screen: shows the store and take-meal buttons and guide text according to stored
 * settings, and routes taps to the meal screens. On create it registers for EventBus, builds the
 * views and starts the IoT cloud connection when credentials are stored. It prompts for cloud
 * setup when no device name is set. The connection callbacks store a connected flag that
 * initIotCloud reads to avoid reconnecting. openCellResult counts door-open results against
 * openDoorCount and opens the success screen once every requested cell has opened; updateView, run
 * from onResume, resets those counters.
 */
package com.landeren.auvandroid.activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.event.MessageEvent;
import com.ralnovo.listener.OnHttpResponseListener;
import com.landeren.auvandroid.manager.HttpManager;
import com.landeren.auvandroid.model.CellStateModel;
import com.landeren.auvandroid.utils.GreenDaoHelper;
import com.landeren.auvandroid.utils.LogUtil;
import com.landeren.auvandroid.utils.ServiceUtils;
import com.landeren.auvandroid.utils.StringUtils;
import com.landeren.auvandroid.utils.ToastUtil;
import com.landeren.auvandroid.utils.UIUtils;
import com.landeren.auvandroid.view.MyImageView;
import com.landeren.auvandroid.view.dialog.AlertDialog;
import com.landeren.auvandroid.view.dialog.ToastMessageDialog;
import com.landeren.auvandroid.view.dialog.VerifyDialog;
import com.ralnovo.listener.LinkKitConnectListener;
import com.ralnovo.utils.AliYunIotUtils;
import com.ralnovo.utils.MMKVUtils;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 描述：欢迎界面
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, LinkKitConnectListener {
    //USB 权限相关
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    //记录是否初始化USB
    private static boolean isInitUSB = false;
    // USB管理器
    private static UsbManager mUsbManager;
    private final String TAG = MainActivity.class.getSimpleName();
    private ImageView takeMealsImageView, mealsImageView, guideImageView;
    private RelativeLayout bottomLayout;
    /**
     * Hidden admin hot spot: a long press opens the verification dialog.
     */
    private View manageView;
    private MyImageView mainBgImageView;
    /**
     * Shown only in vertical layout.
     */
    private LinearLayout fillLayout;
    private TextView saveModeTextView, phoneTextView, tipsTextView;

    /**
     * USB权限管理广播
     */
    private final BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the permission reply built in tryGetUsbPermission is handled. The device is
            // opened only when the reply grants access and carries a device.
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    // 获取USB设备
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbDevice != null) {
                            afterGetUsbPermission(usbDevice);
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LogUtil.d(TAG, "onCreate::");
        EventBus.getDefault().register(this);
        initView();
        initData();
        initHardWare();

        // initIotCloud does nothing without a device name, so the user is offered
        // CloudSettingActivity; accepting also closes this screen.
        String deviceName = sharedPreferenceHelper.getString("deviceName", "");
        Log.d(TAG, "onCreate::initData::deviceName:" + deviceName);
        if (StringUtils.isEmpty(deviceName) && !deviceName.equals("auv_local")) {
            //设置设备ID
            AlertDialog alertDialog = new AlertDialog(MainActivity.this, MainActivity.this.getString(R.string.please_init_device),
                    MainActivity.this.getString(R.string.go_to_setting), false, selected -> {
                if (selected) {
                    Intent intent = new Intent(getApplicationContext(), CloudSettingActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            alertDialog.show();
        }
    }

    private void initIotCloud() {
        String productKey = sharedPreferenceHelper.getString("productKey", "");
        String deviceName = sharedPreferenceHelper.getString("deviceName", "");
        String deviceSecret = sharedPreferenceHelper.getString("deviceSecret", "");
        // All three credentials must be non-empty, otherwise no connection is attempted.
        if (StringUtils.isNotEmpty(productKey) && StringUtils.isNotEmpty(deviceName) && StringUtils.isNotEmpty(deviceSecret)) {
            boolean deviceConnectState = sharedPreferenceHelper.getBoolean("deviceConnectState", false);
            // Connects only when neither the stored flag nor the SDK reports a live connection, so
            // repeated calls do not open a second connection.
            if (!deviceConnectState && !AliYunIotUtils.getInstance(MainActivity.this).isConnected()) {
                //初始化阿里云SDK
                AliYunIotUtils.getInstance(MainActivity.this).init(this.getApplicationContext(), deviceName, productKey, deviceSecret);
                AliYunIotUtils.getInstance(MainActivity.this).setReconnectionDelay(10);
                //连接阿里云
                AliYunIotUtils.getInstance(MainActivity.this).connectAliYun();
                //设置回调
                AliYunIotUtils.getInstance(MainActivity.this).setLinkKitConnectListener(this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * 打开USB设备
     */
    private void openUsbDevice() {
        // isInitUSB is static, so the permission request runs once per process even if the
        // activity is recreated.
        if (isInitUSB) {
            return;
        }
        sharedPreferenceHelper.getInt("controlPanel", -1);
        // 获取USB权限
        tryGetUsbPermission();
        isInitUSB = true;
    }

    /**
     * 尝试获取USB权限
     */
    private void tryGetUsbPermission() {
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // The receiver is registered before any permission request so the reply broadcast is not
        // missed.
        registerReceiver(mUsbPermissionActionReceiver, filter);
        // The PendingIntent broadcasts ACTION_USB_PERMISSION, the action
        // mUsbPermissionActionReceiver matches.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        // Devices that already have permission are opened at once; the others are opened later
        // from the receiver if the user grants access.
        for (UsbDevice usbDevice : mUsbManager.getDeviceList().values()) {
            if (mUsbManager.hasPermission(usbDevice)) {
                afterGetUsbPermission(usbDevice);
            } else {
                // 没有权限，询问用户是否授予权限
                mUsbManager.requestPermission(usbDevice, pendingIntent);
            }
        }
    }

    /**
     * 获取USB权限后,执行的方法
     *
     * @param usbDevice USB设备
     */
    private void afterGetUsbPermission(UsbDevice usbDevice) {
        doYourOpenUsbDevice(usbDevice);
    }

    /**
     * Uses the UsbManager stored by tryGetUsbPermission, so that method must have run first.
     */
    private void doYourOpenUsbDevice(UsbDevice usbDevice) {
        // 打开设备
        mUsbManager.openDevice(usbDevice);
    }


    private void initData() {
        initIotCloud();
    }

    private void initView() {
        takeMealsImageView = findViewById(R.id.take_out_imageview);
        mealsImageView = findViewById(R.id.meals_imageview);
        saveModeTextView = findViewById(R.id.save_mode_textview);
        tipsTextView = findViewById(R.id.save_tips_textview);
        bottomLayout = findViewById(R.id.bottom_layout);
        manageView = findViewById(R.id.manage_view);
        guideImageView = findViewById(R.id.guide_imageview);
        mainBgImageView = findViewById(R.id.main_bg_imageview);
        phoneTextView = findViewById(R.id.phone_textview);
        fillLayout = findViewById(R.id.fill_layout);
        //设置点击时闪烁效果
        UIUtils.setAlphaChange(takeMealsImageView, mealsImageView);
        takeMealsImageView.setOnClickListener(this);
        mealsImageView.setOnClickListener(this);
        // A long press here is the way into the admin screen, guarded by verify.
        manageView.setOnLongClickListener(v -> {
            verify();
            return false;
        });
        // A long press shows the stored device name in a dialog, or a toast when none is set.
        findViewById(R.id.device_view).setOnLongClickListener(v -> {
            //长按弹出设备ID
            String deviceName = sharedPreferenceHelper.getString("deviceName", "");
            if (StringUtils.isNotEmpty(deviceName)) {
                String deviceNameTips = MainActivity.this.getString(R.string.device_is) + deviceName;
                ToastMessageDialog toastMessageDialog = new ToastMessageDialog(MainActivity.this, deviceNameTips);
                toastMessageDialog.show();
            } else {
                ToastUtil.showToast(MainActivity.this.getString(R.string.no_set_deviceid));
            }
            return false;
        });
        //设置背景
        int currentLanguage = sharedPreferenceHelper.getInt("language", 0);
        File file = new File("/sdcard/auv/index.png");
        setBgImage(currentLanguage);
        if (file.exists()) {
            mainBgImageView.setImageResource(0);
            mainBgImageView.setImageURI(Uri.fromFile(file));
        }

        //判断横屏或者竖屏
        boolean isVertical = sharedPreferenceHelper.getBoolean("isVertical", false);
        // Applied last, so in vertical mode the vertical background replaces both the language
        // image and any custom file.
        if (isVertical) {
            fillLayout.setVisibility(View.VISIBLE);
            mainBgImageView.setImageResource(R.mipmap.icon_home_vertical);
            // Both buttons get the same square size from meals_image_size, through one params
            // object shared by both views.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mealsImageView.getLayoutParams();
            layoutParams.height = (int) MainActivity.this.getResources().getDimension(R.dimen.meals_image_size);
            layoutParams.width = (int) MainActivity.this.getResources().getDimension(R.dimen.meals_image_size);
            mealsImageView.setLayoutParams(layoutParams);
            takeMealsImageView.setLayoutParams(layoutParams);
        } else {
            fillLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 设置背景图片
     *
     * @param currentLanguage 1:繁体 2:英文 3:日文 其他:默认
     */
    private void setBgImage(int currentLanguage) {
        // Language 1 changes only the background, while 2 and 3 also swap both button images. Any
        // other value, including the default 0 read in initView, uses the default background and
        // leaves the buttons unchanged.
        if (currentLanguage == 1) {
            //繁体
            mainBgImageView.setImageResource(R.mipmap.icon_home_tw);
        } else if (currentLanguage == 2) {
            //英文
            mainBgImageView.setImageResource(R.mipmap.icon_home_en);
            mealsImageView.setImageResource(R.mipmap.icon_meals_en);
            takeMealsImageView.setImageResource(R.mipmap.icon_take_meals_en);
        } else if (currentLanguage == 3) {
            //日文
            mainBgImageView.setImageResource(R.mipmap.icon_home_ja);
            mealsImageView.setImageResource(R.mipmap.icon_meals_ja);
            takeMealsImageView.setImageResource(R.mipmap.icon_take_meals_ja);
        } else {
            mainBgImageView.setImageResource(R.mipmap.icon_noauv_home);
        }
    }

    /**
     * 测试数据
     */
    public void testSendData(View view) {
        // Sends a fixed sample device report to a fixed endpoint; only the raw response is logged
        // and errors are ignored.
        String url = "http://iot-console.vendor.example/device/dataAcquisition.json";
        String data = " {\"iotCardId\":\"898604681520\",\"deviceId\":\"TestAndroid\",\"appVersion\":\"3.2.6\",\"sdkVersion\":\"5.7.8\",\"dbm\":\"-72\",\"osVersion\":\"5.1.1\",\"memory\":\"142.52\",\"pingBd\":\"22.5\",\"netType\":\"WIFI\",\"pingAli\":\"49.0\",\"installedAppArrays\":[[\"AUV\",\"com.landeren.auvandroid\",\"3.2.6\",\"66\",\"0\"],[\"存餐柜\",\"com.landeren.hardware\",\"1.0.2\",\"1\",\"0\"],[\"取餐柜\",\"com.ralnovo.front\",\"1.0.2\",\"2\",\"0\"]],\"flow\":\"\"}";
        HttpManager.getInstance().postAuv(url, data, 0, new OnHttpResponseListener() {
            @Override
            public void onHttpResponse(int requestCode, String resultJson, Exception e) {
                Log.d(TAG, "testSendData::resultJson:" + resultJson);
            }

            @Override
            public void onHttpError(int state, String errorMsg) {

            }

            @Override
            public void onHttpSuccess(int requestCode, String resultJson, String msg) {

            }
        });
    }

    /**
     * 更新UI
     */
    private void updateView() {
        //判断是否显示存餐
        boolean homeMeals = MMKVUtils.getInstance().getBoolean("homeMeals", false);
        mealsImageView.setVisibility(homeMeals ? View.VISIBLE : View.GONE);
        //判断是否显示取餐
        boolean homeTakeMeals = MMKVUtils.getInstance().getBoolean("homeTakeMeals", false);
        takeMealsImageView.setVisibility(homeTakeMeals ? View.VISIBLE : View.GONE);
        boolean hidePhone = sharedPreferenceHelper.getBoolean("hidePhone", false);
        if (hidePhone) {
            phoneTextView.setVisibility(View.GONE);
        } else {
            phoneTextView.setVisibility(View.VISIBLE);
            String phone = sharedPreferenceHelper.getString("customerPhone", MainActivity.this.getString(R.string.phone));
            phoneTextView.setText(MainActivity.this.getString(R.string.phone_title) + phone);
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) takeMealsImageView.getLayoutParams();
        // When only the take-meal button is visible its left margin is cleared so it is not
        // offset; otherwise it keeps a dp_25 gap from the store button.
        if (homeTakeMeals && !homeMeals) {
            layoutParams.setMargins(0, 0, 0, 0);
        } else {
            layoutParams.setMargins((int) MainActivity.this.getResources().getDimension(R.dimen.dp_25), 0, 0, 0);
        }
        takeMealsImageView.setLayoutParams(layoutParams);
        //扫描模式
        int homeScanMode = sharedPreferenceHelper.getInt("homeScan", 2);
        bottomLayout.setVisibility(View.VISIBLE);
        // homeScan defaults to 2: value 2 shows the locker guide, 1 the mini-program guide, and
        // any other value hides the bottom guide bar.
        if (homeScanMode == 2) {
            //快递柜模式
            guideImageView.setImageResource(R.mipmap.icon_home_tips);
            saveModeTextView.setText(R.string.guide_quick_save_take);
            tipsTextView.setText(R.string.guide_tips);
        } else if (homeScanMode == 1) {
            //小程序模式
            guideImageView.setImageResource(R.mipmap.icon_small_program);
            saveModeTextView.setText(R.string.guide_small_program);
            tipsTextView.setText(R.string.guide_small_program_tips);
        } else {
            bottomLayout.setVisibility(View.GONE);
        }
        //清除赋值
        cellNoSb.delete(0, cellNoSb.length());
        // The open-cell tracking is reset on every call. Since onResume calls this, each return to
        // the screen starts a fresh count for openCellResult.
        count = 0;
        handCount = 0;
        openDoorCount = 0;//准备打应急门的门数
        mealsType = -1;
    }

    /**
     * 开柜子返回结果
     *
     * @param messageEvent 开柜结果事件
     */
    @Subscribe
    public void openCellResult(MessageEvent messageEvent) {
        // Has no thread mode, so it runs on the posting thread; dialog and toast work therefore
        // goes through runOnUiThread.
        if (null == messageEvent) {
            return;
        }
        // Events arriving while the app is in the background are dropped and are not counted.
        if (!ServiceUtils.isForeground(MainActivity.this)) {
            //判断程序是否在前台，如果不在前台的话，不处理
            return;
        }
        String result = messageEvent.getCommandResult();
        String cellNo = messageEvent.getMessage();
        if (StringUtils.isNotEmpty(result)) {
            // A syncCellSuccess result only refreshes the phone line; every other result counts as
            // one door reply.
            if ("syncCellSuccess".equals(result)) {
                //同步格口成功
                String phone = sharedPreferenceHelper.getString("customerPhone", MainActivity.this.getString(R.string.phone));
                phoneTextView.setText(MainActivity.this.getString(R.string.phone_title) + phone);
            } else {
                handCount++;
                LogUtil.d(TAG, "openCellSuccess::result:" + result);
                //如果在准备应急门的数量里，关掉对话框，如果是应急门挂了，先暂时不管了。
                if (handCount == openDoorCount) {
                    //准备应急门数量和处理应急门完成数量一致，关掉dialog
                    runOnUiThread(this::hideDialog);
                }
                // Example: two doors are requested (openDoorCount 2) for cells with aliases A3 and
                // B5. The first success makes handCount 1, count 1 and cellNoSb "A3,". The second
                // makes handCount 2, which hides the dialog, and count 2, which opens the success
                // screen with openCellTips "A3,B5".
                if (StringUtils.isNotEmpty(result) && result.equals("openCellSuccess")) {
                    LogUtil.d(TAG, "openCellSuccess::openDoorCount:" + openDoorCount + ",count:" + count);
                    if (StringUtils.isNotEmpty(cellNo)) {
                        // cellNo must be a decimal integer string here or Integer.parseInt throws.
                        // A cell with no stored record adds no alias but still counts.
                        CellStateModel cellStateModel = GreenDaoHelper.getInstance(getApplicationContext()).getByCellNo(Integer.parseInt(cellNo));
                        if (null != cellStateModel) {
                            String cellAlias = cellStateModel.getCellAlias();
                            cellNoSb.append(cellAlias).append(",");
                        }
                    }
                    count++;
                    if (count == openDoorCount) {
                        Intent intent = new Intent(getApplicationContext(), CellMealsSuccessActivity.class);
                        intent.putExtra("handMeals", 2);
                        intent.putExtra("orderNumber", orderNumber);
                        intent.putExtra("mealsCode", mealsCode);
                        intent.putExtra("mealsMobile", mobile);
                        // 去掉末尾的逗号，没有格口别名时为空
                        intent.putExtra("openCellTips", cellNoSb.length() > 0 ? cellNoSb.toString().substring(0, cellNoSb.length() - 1) : "");
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // Any result other than the two known ones is shown as a failure to open
                    // cellNo.
                    runOnUiThread(() -> {
                        ToastUtil.showToast(String.format(MainActivity.this.getString(R.string.open_cell_fail), cellNo));
                        hideDialog();
                    });
                }
            }
        }
    }

    private void verify() {
        // The callback runs only after verification succeeds; it opens ManageActivity and closes
        // this screen.
        VerifyDialog verifyDialog = new VerifyDialog(this, () -> {
            Intent intent = new Intent(getApplicationContext(), ManageActivity.class);
            startActivity(intent);
            finish();
        });
        verifyDialog.show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event goes to the scanner helper and its result is returned.
        // super.dispatchKeyEvent is not called here, so the helper decides how every key on this
        // screen is handled.
        return scanGunKeyEventUtils.analysisKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //更新UI
        updateView();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy while the window still exists.
        // Unregistering then stops events from reaching the destroyed activity.
        hideDialog();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // Only the two buttons set an intent; any other view leaves it null and nothing starts.
        switch (v.getId()) {
            case R.id.take_out_imageview:
                //取餐
                intent = new Intent(getApplicationContext(), HandMealsActivity.class);
                // handMeals 2 is passed for taking meals and 1 for storing them, the same value 2
                // that openCellResult sends to the success screen.
                intent.putExtra("handMeals", 2);
                break;
            case R.id.meals_imageview:
                //存取餐
                // 1：手动存餐 2：其他
                int saveMode = MMKVUtils.getInstance().getInt("saveMode", 1);
                if (saveMode == 1) {
                    //手动存餐
                    intent = new Intent(getApplicationContext(), HandMealsActivity.class);
                    intent.putExtra("handMeals", 1);
                } else {
                    intent = new Intent(getApplicationContext(), CloudMealsActivity.class);
                    intent.putExtra("handMeals", 1);
                }
                break;
        }
        if (null != intent) {
            startActivity(intent);
        }
    }


    /**
     * iot连接阿里失败
     *
     * @param errorCode 错误码
     * @param msg       错误信息
     */
    @Override
    public void onError(int errorCode, String msg) {
        LogUtil.d(TAG, "onError::code:" + errorCode + "error:" + msg);
        // Clearing the flag lets the next initIotCloud call try to connect again.
        sharedPreferenceHelper.saveBoolean("deviceConnectState", false);
    }

    /**
     * iot连接阿里云成功
     */
    @Override
    public void onConnectSuccess() {
        LogUtil.d(TAG, "onConnectSuccess::");
        // initIotCloud reads this flag and skips connecting while it is true.
        sharedPreferenceHelper.saveBoolean("deviceConnectState", true);
    }
}
