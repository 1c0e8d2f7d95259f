/*
 * Base screen for a cabinet kiosk that stores and hands out meals through serially controlled cell
 * doors. It sets up a full-screen window, orientation and language from MMKV settings, then
 * rebuilds cell state from the GreenDao database, builds board lists from the cached "deviceInit"
 * JSON and from the database, and registers for AliYunIotUtils sync callbacks. initHardWare picks
 * a board platform from the cached "controlPanel" value, starts the static shared HardwareService
 * with boardInfoList, and posts door command results over EventBus. On MainActivity only, scanned
 * barcodes are either posted to a configured callback URL or parsed into store or take actions
 * that open doors or launch MealsActivity. A sync callback fetches the device config again,
 * rewrites local data and restarts the hardware, so initCellState must run before initHardWare
 * each time.
 */
package com.landeren.auvandroid.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.event.MessageEvent;
import com.landeren.auvandroid.listener.OnHttpMealsListenerImpl;
import com.ralnovo.listener.OnHttpResponseListener;
import com.landeren.auvandroid.listener.OnHttpResponseListenerImpl;
import com.landeren.auvandroid.model.AuvBoardInfo;
import com.landeren.auvandroid.model.CellStateModel;
import com.landeren.auvandroid.model.DeviceInitModel;
import com.landeren.auvandroid.model.ScanInfoResultModel;
import com.landeren.auvandroid.model.ScanInfoSendModel;
import com.landeren.auvandroid.model.StandardModel;
import com.landeren.auvandroid.utils.GreenDaoHelper;
import com.landeren.auvandroid.utils.HttpRequest;
import com.landeren.auvandroid.utils.JSON;
import com.landeren.auvandroid.utils.LanguageUtil;
import com.landeren.auvandroid.utils.LogUtil;
import com.landeren.auvandroid.utils.ScanGunKeyEventUtils;
import com.landeren.auvandroid.utils.ServiceUtils;
import com.landeren.auvandroid.utils.StringUtils;
import com.landeren.auvandroid.utils.ToastUtil;
import com.landeren.auvandroid.utils.UIUtils;
import com.landeren.auvandroid.view.dialog.LoadingDialog;
import com.landeren.auvandroid.view.dialog.MessageDialog;
import com.ralnovo.annotation.PlatformEnum;
import com.ralnovo.annotation.SerialPortCommand;
import com.ralnovo.constant.Constants;
import com.ralnovo.hardware.HardwareService;
import com.ralnovo.hardware.InitHardwareService;
import com.ralnovo.model.AUVBoardCellInit;
import com.ralnovo.model.AUVCabinetCellStatus;
import com.ralnovo.model.AUVErrorCode;
import com.ralnovo.model.AUVErrorRecover;
import com.ralnovo.model.BoardListBean;
import com.ralnovo.utils.AUVLogUtil;
import com.ralnovo.utils.AliYunIotUtils;
import com.ralnovo.utils.BDMapUtils;
import com.ralnovo.utils.MMKVUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/*
 * 内容摘要:基类
 */
public class BaseActivity extends AppCompatActivity implements AliYunIotUtils.OnSyncCellInfoListener {

    /**
     * Uses the runtime class, so each subclass logs under its own simple name.
     */
    public final String TAG = this.getClass().getSimpleName();

    //键盘映射工具类
    public ScanGunKeyEventUtils scanGunKeyEventUtils;
    //缓存帮助类
    public MMKVUtils sharedPreferenceHelper;

    //加载Dialog
    private LoadingDialog loadingDialog;

    //auv   Service
    public static HardwareService hardwareControlService;

    //开门锁的数量
    protected int openDoorCount = 0;
    //统计回调次数
    protected int count = 0;
    //取餐
    protected String mobile, orderNumber, mealsCode;

    //主板与格口信息
    private List<AUVBoardCellInit> boardInfoList;

    /**
     * cellNoSb, count, handCount, openDoorCount and mealsType are all reset at the start of every
     * parsed scan in handScanMeals; they are protected so subclasses can read them.
     */
    protected StringBuffer cellNoSb = new StringBuffer();
    protected int handCount = 0;
    /**
     * Stays -1 until a scan is handled; saveMeals sets it to 1, and takeMeals and takeMealsByUser
     * set it to 2.
     */
    protected int mealsType = -1;
    List<Integer> mIntegers = new ArrayList<>();


    /**
     * Ignores the visibility value it receives and reapplies one fixed flag value, picked by SDK
     * level 19. This hides the bars again after the user reveals them.
     */
    private final View.OnSystemUiVisibilityChangeListener listener = visibility -> {
        int uiOptions;
        if (Build.VERSION.SDK_INT >= 19) {
            uiOptions = 5894;
        } else {
            uiOptions = 1799;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    };
    /**
     * Has one entry per board id found in the database, with the number of stored cells as its
     * count. getBoardInfoList returns this list, while boardInfoList, built from the cached
     * config, is the one passed to the hardware.
     */
    private List<AUVBoardCellInit> boardInfoListCell;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs initVertical first; it creates scanGunKeyEventUtils and sharedPreferenceHelper,
        // which initScanCode and the later steps rely on.
        super.onCreate(savedInstanceState);

        initVertical();

        //窗体
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // The platform requires this before any content view is set, so the layout has to be set
        // only after this onCreate returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow()
                .setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                );
        // Sets FLAG_NOT_FOCUSABLE, and the next call clears it again, so the window ends up
        // focusable.
        focusNotAle(getWindow());
        clearFocusNotAle(getWindow());
        // hideBottomUIMenu runs first and hideNavigationBar second; the second call replaces the
        // flags of the first, and the listener then reapplies its own value on the next visibility
        // change.
        hideBottomUIMenu();
        hideNavigationBar();

        // initData then rebuilds cell and board state, requests permissions, registers this
        // activity with AliYunIotUtils and starts BDMapUtils.
        initData();

    }

    private void initData() {
        //仅主页初始化扫码
        if (this instanceof MainActivity) {
            // Only the main screen installs the barcode listener, so scans are handled by that
            // screen alone.
            initScanCode();
        }

        //重启初始化格口状态
        initRebootCellState();
        //初始化格口
        initCellState();
        //6.0权限检测
        checkPermissions();
        //同步至云平台或格口状态更改回调
        AliYunIotUtils.getInstance(BaseActivity.this).setOnSyncCellInfoListener(this);
        //百度定位
        BDMapUtils.getBdMapUtils(getApplicationContext());


    }

    /**
     * 屏幕方向
     */
    protected void initVertical() {
        // Each helper is created only when absent, because onResume calls this method again and
        // the existing instances must be kept.
        if (scanGunKeyEventUtils == null) {
            //扫码枪工具类
            scanGunKeyEventUtils = new ScanGunKeyEventUtils();
        }
        if (sharedPreferenceHelper == null) {
            //缓存
            sharedPreferenceHelper = MMKVUtils.getInstance();
        }
        //窗口方向，默认横屏
        boolean vertical = sharedPreferenceHelper.getBoolean("isVertical", false);
        // A missing "isVertical" key gives false, so the default is landscape.
        setRequestedOrientation(vertical ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * 重启初始化当前格口状态
     */
    private void initRebootCellState() {
        //获取当前设备下的所有主板ID
        List<Integer> boardList = GreenDaoHelper.getInstance(getApplicationContext()).getMainBoardCount();
        // For each board id in the database, copies the cached light, disinfect and heating
        // booleans of every cell into the row as 1 or 0, then writes the whole board list back.
        // For example, if cell 5 has light on and heating off in the cache, its row gets lightOpen
        // 1 and heatingOpen 0; cells with no cached status keep their stored values.
        if (ServiceUtils.isNotEmpty(boardList)) {
            for (Integer mainBoard : boardList) {
                //获取某一个主板下所有的格口数据
                List<CellStateModel> cellStateModels = GreenDaoHelper.getInstance(getApplicationContext()).getCellStateList(mainBoard);
                for (CellStateModel cellState : cellStateModels) {
                    if (cellState != null) {
                        int cellNo = cellState.getCellNo();
                        //获取当前缓存内的状态
                        AUVCabinetCellStatus auvCabinetCellStatus = MMKVUtils.getInstance().getCellStatus(String.valueOf(cellNo), AUVCabinetCellStatus.class);
                        // The cache is keyed by the cell number alone, not by board and cell.
                        if (auvCabinetCellStatus != null) {
                            //打开状态灯
                            cellState.setLightOpen(auvCabinetCellStatus.isCellLightOpen() ? 1 : 0);
                            //打开消毒
                            cellState.setDisinfectOpen(auvCabinetCellStatus.isCellCleanseOpen() ? 1 : 0);
                            //打开加热片
                            cellState.setHeatingOpen(auvCabinetCellStatus.isCellHeatingOpen() ? 1 : 0);
                        }
                    }
                }
                //更新数据库
                GreenDaoHelper.getInstance(getApplicationContext()).updateCellList(cellStateModels);
            }
        }
    }


    /**
     * 支持多语言
     *
     * @param newBase
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so the chosen locale applies to every resource
        // the activity loads.
        Context context = switchLanguage(newBase);
        super.attachBaseContext(context);
    }

    private Context switchLanguage(Context newBase) {
        Context context = newBase;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Mapping of "language": 1 gives traditional Chinese, 2 English and 3 Japanese; 0 or
            // any other value gives Chinese. Below Android O the base context is returned
            // unchanged.
            int type = MMKVUtils.getInstance().getInt("language", 0);
            Locale locale;
            switch (type) {
                case 1:
                    locale = Locale.TRADITIONAL_CHINESE;
                    break;
                case 2:
                    locale = Locale.ENGLISH;
                    break;
                case 3:
                    locale = Locale.JAPANESE;
                    break;
                default:
                    locale = Locale.CHINESE;
                    break;
            }

            context = LanguageUtil.attachBaseContext(newBase, locale);
        }
        return context;
    }

    private void checkPermissions() {
        //判断Android版本是否是6.0
        if (Build.VERSION.SDK_INT >= 23) {
            // Each permission that is not granted triggers a request for the full
            // Constants.PERMISSIONS array under request code 101.
            for (String permission : Constants.PERMISSIONS) {
                //判断是否已经赋予权限
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    //如果没有授予该权限，就去提示用户请求
                    requestPermissions(Constants.PERMISSIONS, 101);
                }
            }
        }
    }

    /**
     * 释放串口
     */
    public void unInitHardWare() {
        //释放硬件模块
        if (hardwareControlService != null) {
            // Stops the instance, then the singleton holder, then nulls the static field, so the
            // next initHardWare gets a new instance from InitHardwareService.getInstance.
            hardwareControlService.stop();
            //单例销毁
            InitHardwareService.stop();
            hardwareControlService = null;
        }

    }

    /**
     * 设置串口参数、注册监听
     */
    public void initHardWare() {
        //控制面板型号
        int controlPanel = sharedPreferenceHelper.getInt("controlPanel", -1);
        // A negative value, including the -1 default for a missing key, means no board type is
        // configured and no service is created.
        if (controlPanel < 0) return;
        // The service is static and shared by all activities, so a running one is reused;
        // changeHardWare calls unInitHardWare first so that this check does not stop the restart.
        if (hardwareControlService != null && hardwareControlService.isStart()) {
            return;
        }
        try {
            //大小屏，主板型号
            if (controlPanel == 1) {
                //标准版板子(包括普通锁（售货机锁）)
                hardwareControlService = InitHardwareService.getInstance(PlatformEnum.STANDARD_BOARD, getApplicationContext());
            } else if (controlPanel == 3) {
                // Mapping of "controlPanel": 1 gives STANDARD_BOARD, 3 gives the lock board with
                // light, 4 gives the lock board without light, and 0, 2 or any other non-negative
                // value gives CAN_BOARD.
                hardwareControlService = InitHardwareService.getInstance(PlatformEnum.LOCK_CONTROL_BOARD_HASLIGHT, getApplicationContext());
            } else if (controlPanel == 4) {
                hardwareControlService = InitHardwareService.getInstance(PlatformEnum.LOCK_CONTROL_BOARD_NOLIGHT, getApplicationContext());
            } else {
                //ECAN盒子 / ECAN控制板
                hardwareControlService = InitHardwareService.getInstance(PlatformEnum.CAN_BOARD, getApplicationContext());
            }

            String currentPort = sharedPreferenceHelper.getString("serialPort", "");
            // Needs both a stored serial port and a non-empty boardInfoList, which initCellState
            // fills from the cached config. Otherwise the service stays assigned but unstarted, so
            // a later call passes the isStart check and tries again.
            if (StringUtils.isNotEmpty(currentPort) && ServiceUtils.isNotEmpty(boardInfoList)) {
                LogUtil.d(TAG,"initHardWare::boardInfoList:"+boardInfoList.size()+",serialPort:"+currentPort);
                //串口命令与主板格口匹配
                LogUtil.d(TAG,"boardInfoList:"+JSON.toJSONString(boardInfoList));
                hardwareControlService.startCouplingTransaction(currentPort, boardInfoList);
                // Gives the started service to AliYunIotUtils so cloud commands can drive the same
                // hardware.
                AliYunIotUtils.getInstance(BaseActivity.this).setHardwareService(hardwareControlService);
                //注册监听
                hardwareControlService.setOnHardwareEventListener(new HardwareService.ResultListener() {

                    /**
                     * 时刻监听【格口反馈】【格口状态】
                     * 推荐使用格口状态判定是否关门，而非关门信号
                     * @param cellNo 格口编码
                     * @param serialPortCommand 返回命令
                     * @param isOpen 是否打开
                     */
                    @Override
                    public void cellStatusChangedListener(int cellNo, SerialPortCommand serialPortCommand, boolean isOpen) {
                        LogUtil.d(TAG, "initHardWare::cellStatusChangedListener::cellNo:" + cellNo + ",isOpen:" + isOpen + ",serialPortCommand:" + serialPortCommand);

                    }

                    /**
                     * 异常监听
                     * @param errorBean
                     */
                    @Override
                    public void onException(AUVErrorCode errorBean) {
                        // Hardware callbacks may arrive off the main thread, and dialogs must be
                        // touched on the UI thread, so the hide is posted there.
                        runOnUiThread(() -> hideDialog());

                        //存餐或取餐失败
                        LogUtil.d(TAG, "initHardWare::onException::code:" + errorBean.getErrorCode() + ",errorMessage:" + errorBean.getErrorMessage());
                    }

                    /**
                     * 在接收格口到关门反馈的时候回调
                     * @param cellNo 格口编码
                     */
                    @Override
                    public void feedbackDoorClosedListener(int cellNo) {
                         LogUtil.d(TAG, "initHardWare::feedbackDoorClosed::cellNo:" + cellNo);

                    }

                    /**
                     * Recover监听
                     * @param errorRecover
                     */
                    @Override
                    public void onExceptionRecover(AUVErrorRecover errorRecover) {
                        LogUtil.d(TAG, "initHardWare::onExceptionRecover::code:" + errorRecover.getErrorCode() + ",errorMessage:" + errorRecover.getErrorMessage());
                    }

                    @Override
                    public void onCommandResult(int cellNo, boolean isSuccess, String msg) {
                        LogUtil.d(TAG, "initHardWare::cellNo:" + cellNo + ",isSuccess:" + isSuccess);
                        //测试模式
                        int saveMode = MMKVUtils.getInstance().getInt("saveMode",1);
                        if (saveMode == 2) {
                            //测试模式
                            return;
                        }
                        if (isSuccess) {
                            // Subscribers match on the keys "openCellSuccess" and "openCellFail",
                            // with the cell number passed as a decimal string.
                            EventBus.getDefault().post(new MessageEvent("openCellSuccess",Integer.toString(cellNo)));
                        } else {
                            EventBus.getDefault().post(new MessageEvent("openCellFail",  Integer.toString(cellNo)));
                        }

                    }

                });

            } else {
                // With no port or no boards there is nothing to start, so the waiting dialog is
                // closed.
                hideDialog();
                LogUtil.d(TAG, "not set serialport");
            }

        } catch (Exception e) {
            // Any failure during setup clears the static field, so the next call builds the
            // service again from scratch.
            hardwareControlService = null;
            LogUtil.e(TAG, e);
        }

    }

    @Override
    protected void onResume() {
        // Applies orientation on every resume, so an "isVertical" change made on another screen
        // takes effect on return.
        initVertical();
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only logs when coarse location has been granted; other results and the request code are
        // not acted on.
        for (String permission : permissions) {
            //定位权限
            if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) && checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                LogUtil.d(TAG, "onRequestPermissionsResult::");

            }
        }
    }

    /**
     * 获取所有主板信息
     *
     * @return
     */
    public List<AUVBoardCellInit> getBoardInfoList() {
        // Returns the database-derived list, not the config-derived list given to the hardware.
        return boardInfoListCell;
    }


    /**
     * 初始化当前格口状态
     */
    private void initCellState() {
        // Both lists are reused and cleared on every call, so the second call from changeHardWare
        // replaces the entries rather than appending to them.
        if (boardInfoList == null) {
            boardInfoList = new ArrayList<>();
        }
        if (boardInfoListCell == null) {
            boardInfoListCell = new ArrayList<>();
        }
        boardInfoList.clear();
        boardInfoListCell.clear();

        //Tips：按要求MainBoard按顺序从1连续设置过来的，如果中间出现MainBoard隔的比较远或顺序不是连续的，请后续佬们自行测试修复
        String deviceInitJson = MMKVUtils.getInstance().getString("deviceInit", "");
        // Board numbers are assigned consecutively from 1 in config order and ignore any board id
        // in the config. Example: entry A with a board list of cell counts 10 and 12, then entry B
        // with cellSum 8, gives board 1 with 10 cells, board 2 with 12 and board 3 with 8.
        if (!TextUtils.isEmpty(deviceInitJson)) {
            //获得设备信息
            DeviceInitModel deviceInitModel = JSON.parseObject(deviceInitJson, DeviceInitModel.class);
            List<AuvBoardInfo> struct = deviceInitModel.getStruct();
            if (ServiceUtils.isNotEmpty(struct)) {
                //主板号在每次循环前自增，所以这里定义为0
                int boardNo = 0;
                //通过后台接口，知道当前设备有多少个主板 - boardConfigModel.getCellNum()则为当前，主板上有多少个格口
                AUVBoardCellInit boardCellInit = null;
                for (AuvBoardInfo boardConfigModel : struct) {
                    //大小屏的问题，要循环获得其大小屏的格口数量
                    if (null != boardConfigModel.getBoardList()) {//大小屏
                        boardNo++;
                        for (int i = 0; i < boardConfigModel.getBoardList().size(); i++) {
                            // The first board of a list uses the number already incremented above;
                            // only later boards add one more.
                            if (i > 0) boardNo++; // 同一结构下的下一块板接着编号
                            boardCellInit = new AUVBoardCellInit();
                            //获取一个主板板号
                            boardCellInit.setBoardNo(boardNo);
                            boardCellInit.setCellCount(boardConfigModel.getBoardList().get(i).getCellNum());
                            LogUtil.d("Activity", "BoardNo" + boardNo + "CellCount" + boardConfigModel.getBoardList().get(i).getCellNum());
                            boardInfoList.add(boardCellInit);
                        }

                    } else {//非大小屏或者8通道ECAN
                        boardNo++;
                        boardCellInit = new AUVBoardCellInit();
                        //获取一个主板板号
                        boardCellInit.setBoardNo(boardNo);
                        boardCellInit.setCellCount(boardConfigModel.getCellSum());
                        LogUtil.d("Activity", "BoardNo" + boardNo + "CellCount" + boardConfigModel.getCellSum());
                        boardInfoList.add(boardCellInit);
                    }

                }
            }
        }

        //******************此行后为ECA和大小屏的通用方法******************
        //获取当前设备下的所有主板ID
        List<Integer> boardList = GreenDaoHelper.getInstance(getApplicationContext()).getMainBoardCount();
        // Uses the rows the database actually holds, so this list reflects the stored cells even
        // when the cached config differs.
        if (ServiceUtils.isNotEmpty(boardList)) {
            AUVBoardCellInit boardCellInit = null;
            for (Integer mainBoard : boardList) {
                //获取某一个主板下所有的格口数据
                List<CellStateModel> cellStateModels = GreenDaoHelper.getInstance(getApplicationContext()).getCellStateList(mainBoard);
                //把完成格口实例化，获得其主板选项和格口数
                boardCellInit = new AUVBoardCellInit();
                //获取一个主板板号
                boardCellInit.setBoardNo(mainBoard);
                // The cell count is the number of stored rows for that board id.
                boardCellInit.setCellCount(cellStateModels.size());
                boardInfoListCell.add(boardCellInit);
            }
        }


    }

    private void initDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
    }

    /**
     * Hides a dialog that is already showing before showing it again.
     */
    public void showDialog() {
        if (loadingDialog == null) {
            initDialog();
        }
        if (loadingDialog.isShowing()) {
            loadingDialog.hide();
        }
        loadingDialog.show();

    }

    /**
     * Sets the message before dismissing and reshowing, so the new text appears on the next show.
     */
    public void showDialog(String msg) {
        if (loadingDialog == null) {
            initDialog();
        }
        loadingDialog.setMessage(msg);
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog.show();
    }

    /**
     * Creates the dialog when absent, so this can be called before any show has happened.
     */
    public void hideDialog() {
        if (loadingDialog == null) {
            initDialog();
        }
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the loading dialog once the activity is being destroyed.
        hideDialog();

    }

    /**
     * 设置窗口不可获取焦点
     *
     * @param window
     */
    private void focusNotAle(Window window) {
        // Sets the same bits in both mask and value, so only FLAG_NOT_FOCUSABLE changes.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        );
    }

    private void clearFocusNotAle(Window window) {
        window.clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        );
    }

    public void hideNavigationBar() {
        // Replaces every earlier visibility flag with HIDE_NAVIGATION alone, then installs the
        // listener that reapplies the fixed flag value on each change.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        if (listener != null) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(listener);
        }
    }

    /**
     * 全屏
     */
    protected void hideBottomUIMenu() {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.hide(); //隐藏ActionBar
        }
        // Passing false clears FLAG_FULLSCREEN, which onCreate had just set, and clears
        // FLAG_LAYOUT_NO_LIMITS; the visibility flags below handle hiding instead.
        fullscreen(false);
        if (Build.VERSION.SDK_INT < 19) {
            getWindow().getDecorView().setSystemUiVisibility(View.GONE);
        } else {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            // Sticky immersive mode lets a swipe reveal the bars briefly, after which they hide
            // again without an app callback.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    private void fullscreen(boolean enable) {
        if (enable) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attr);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }


    /**
     * Removes every view from the decor view before finishing and ignores any exception that this
     * throws.
     */
    @Override
    public void finish() {
        //移除所有控件
        try {
            ((ViewGroup) getWindow().getDecorView()).removeAllViews();
        } catch (Exception e) {

        }
        super.finish();
    }


    /***************************************************扫码*************************************************************/

    /**
     * 初始化扫码
     */
    private void initScanCode() {
        // initVertical runs before initData in onCreate, so this helper already exists here.
        if (scanGunKeyEventUtils != null) {
            scanGunKeyEventUtils.setOnBarCodeCatchListener(new ScanGunKeyEventUtils.OnScanSuccessListener() {

                @Override
                public void onScanSuccess(String barcode) {
                    //防止重复点击
                    if (UIUtils.isFastClick()) {
                        // The fast-click guard drops a scan that arrives too soon after the
                        // previous one.
                        return;
                    }
                    if (StringUtils.isNotEmpty(barcode)) {
                        LogUtil.d(TAG, "onScanSuccess::barcode:" + barcode);
                        //扫码回调地址
                        String scanCodeCallbackAddress = sharedPreferenceHelper.getString("scanCodeCallbackAddress", "");
                        // When a callback URL is configured, the barcode is only forwarded and is
                        // not handled locally.
                        if (StringUtils.isNotEmpty(scanCodeCallbackAddress)) {
                            //扫码信息回调到前台
                            scanSendData(scanCodeCallbackAddress, barcode);
                        } else {
                            //测试模式
                            int saveMode = MMKVUtils.getInstance().getInt("saveMode", 1);
                            // Test mode ignores scans handled locally; a missing key gives 1.
                            if (saveMode == 2) {
                                //测试模式
                                return;
                            }
                            showDialog();
                            // The lock is the anonymous listener object, not the activity.
                            synchronized (this) {
                                handScanMeals(barcode);
                            }
                        }
                    }

                }
            });
        }
    }


    /**
     * 处理扫码逻辑
     *
     * @param barcode
     */
    private void handScanMeals(String barcode) {
        // Treats the barcode as a JSON StandardModel; when parsing gives null, the raw-code path
        // below is tried.
        StandardModel standardModel = JSON.parseObject(barcode, StandardModel.class);
        //存餐钩子地址
        String frontVerifyAddress = sharedPreferenceHelper.getString("frontVerifyAddress", "");
        // Clears the per-scan counters and the cell-number buffer so nothing from an earlier scan
        // carries over.
        cellNoSb.delete(0, cellNoSb.length());
        count = 0;
        handCount = 0;
        openDoorCount = 0;
        mealsType = -1;
        if (standardModel != null) {
            // Stamps the cached device name on the model before any verification or save.
            standardModel.setDevice(sharedPreferenceHelper.getString("deviceName", ""));
            // "Save" and "SaveAdd" go through the verify hook when frontVerifyAddress is set,
            // signed by ServiceUtils.createSign over the model's string form; otherwise they go
            // straight to saveMeals.
            if ("Save".equals(standardModel.getAction())
                    || "SaveAdd".equals(standardModel.getAction())) {

                if (StringUtils.isNotEmpty(frontVerifyAddress)) {
                    standardModel.setSign(ServiceUtils.createSign(standardModel.toString(), ""));
                    verifyMeals(frontVerifyAddress, standardModel);
                } else {
                    saveMeals(standardModel);
                }
            } else if ("TakeByCode".equals(standardModel.getAction())) {
                // Clears the field so a number from an earlier scan is not reused.
                mobile = "";
                takeMeals(standardModel);
            } else if ("TakeByUser".equals(standardModel.getAction())) {
                mobile = "";
                takeMealsByUser(standardModel);
            } else {
                // An unknown action closes the dialog and reports a wrong code.
                hideDialog();
                ToastUtil.showToast(getString(R.string.qr_code_wrong));
            }
        } else {
            //根据扫码获取订单
            boolean mealsScanCustom = sharedPreferenceHelper.getBoolean("mealsScanCustom", false);

            // With "mealsScanCustom" on, a plain barcode serves as both order and code. Example:
            // "A123" with no stored cells having that code becomes a Save of order "A123"; if
            // cells with that code exist, it becomes a TakeByCode.
            if (mealsScanCustom) {
                StandardModel barcodeModel = new StandardModel();

                //根据扫码数据判断当前是存餐还是取餐
                List<CellStateModel> cellStateModels = GreenDaoHelper.getInstance(getApplicationContext()).getListByCode(barcode);

                if (ServiceUtils.isNotEmpty(cellStateModels)) {
                    //取餐
                    barcodeModel.setAction("TakeByCode");
                } else {
                    //存餐
                    barcodeModel.setAction("Save");
                }
                barcodeModel.setOrder(barcode);
                barcodeModel.setCode(barcode);
                if ("Save".equals(barcodeModel.getAction())) {

                    if (StringUtils.isNotEmpty(frontVerifyAddress)) {
                        barcodeModel.setSign(ServiceUtils.createSign(barcodeModel.toString(), ""));
                        LogUtil.d(TAG, "handScanMeals::standardModel:" + barcodeModel.toString());
                        verifyMeals(frontVerifyAddress, barcodeModel);
                    } else {
                        saveMeals(barcodeModel);
                    }
                } else {
                    takeMeals(barcodeModel);
                }

            } else {
                // A barcode that is neither a JSON model nor allowed as a plain code is rejected.
                hideDialog();
                ToastUtil.showToast(getString(R.string.qr_code_wrong));
            }

        }
    }


    /**********************************扫码信息回调到前台**************************************/

    private void scanSendData(String url, String barcode) {
        // Sends the barcode, the current time in milliseconds as a string, and the device name.
        ScanInfoSendModel scanInfoSendModel = new ScanInfoSendModel();
        scanInfoSendModel.setContent(barcode);
        scanInfoSendModel.setTimestamp(String.valueOf(System.currentTimeMillis()));
        scanInfoSendModel.setDeviceId(sharedPreferenceHelper.getString("deviceName", ""));
        HttpRequest.scanSendToServerMessage(url, scanInfoSendModel, 0, new OnHttpResponseListener() {
            @Override
            public void onHttpResponse(int resultCode, String resultJson, Exception exception) {
                // Only the raw response is handled; the success and error callbacks below are left
                // empty, and no loading dialog is involved on this path.
                LogUtil.d(TAG, "initData::onHttpResponse::resultJson:" + resultJson);
                if (StringUtils.isNotEmpty(resultJson)) {
                    ScanInfoResultModel scanInfoResultModel = JSON.parseObject(resultJson, ScanInfoResultModel.class);
                    if (scanInfoResultModel != null) {
                        // A dialog appears only when the server sets the message-box flag, showing
                        // its title and message.
                        if (scanInfoResultModel.isMsgBox()) {
                            //dialog提示成功
                            new MessageDialog(BaseActivity.this, scanInfoResultModel.getTitle(), scanInfoResultModel.getMsg(), getString(R.string.ok), false, true).show();
                        }
                    }
                }
            }

            @Override
            public void onHttpSuccess(int resultCode, String resultData, String resultMsg) {

            }

            @Override
            public void onHttpError(int resultCode, String resultMsg) {

            }
        });
    }

    /********************************************处理扫码逻辑*********************************************************/

    /**
     * 存餐前钩子
     *
     * @param verifyAddress 验证钩子地址
     * @param standardModel 格式化后的二维码数据
     */
    private void verifyMeals(String verifyAddress, StandardModel standardModel) {
        LogUtil.d(TAG, "initData::onHttpResponse::verifyAddress:" + verifyAddress);
        // Only onHttpSuccess continues to saveMeals; an error shows the server message, or
        // no_pass_verify when that message is empty.
        HttpRequest.verifyData(verifyAddress, standardModel, 0, new OnHttpMealsListenerImpl(new OnHttpResponseListener() {
            @Override
            public void onHttpResponse(int resultCode, String resultJson, Exception exception) {
                LogUtil.d(TAG, "verifyMeals::onHttpResponse::resultJson:" + resultJson);
            }

            @Override
            public void onHttpSuccess(int resultCode, String resultData, String resultMsg) {
                LogUtil.d(TAG, "verifyMeals::onHttpSuccess::resultMsg:" + resultMsg);
                LogUtil.d(TAG, "verifyMeals::standardModel:" + standardModel.toString());
                hideDialog();
                //跳转存餐
                saveMeals(standardModel);
            }

            @Override
            public void onHttpError(int resultCode, String resultMsg) {
                LogUtil.d(TAG, "verifyMeals::onHttpError::resultMsg:" + resultMsg);
                hideDialog();
                if (StringUtils.isNotEmpty(resultMsg)) {
                    ToastUtil.showToast(resultMsg);
                } else {
                    ToastUtil.showToast(getString(R.string.no_pass_verify));
                }

            }
        }));
    }


    /**
     * 存餐
     *
     * @param standardModel 标准格式二维码存餐数据
     */
    private void saveMeals(StandardModel standardModel) {
        if (standardModel != null) {
            // Marks the flow as storing, then closes the dialog, because this screen hands off to
            // MealsActivity.
            mealsType = 1;
            hideDialog();
            List<CellStateModel> noUseCell = GreenDaoHelper.getInstance(getApplicationContext()).getNoUseCell();
            // Stops when the database has no free cell.
            if (ServiceUtils.isEmpty(noUseCell)) {
                //无可用箱门
                ToastUtil.showToast(getString(R.string.no_use_cell));
                return;
            } else {
                // Missing code or order values are filled in with generated ones from
                // ServiceUtils.
                if (TextUtils.isEmpty(standardModel.getCode())) {
                    standardModel.setCode(ServiceUtils.getFourCode());
                }
                if (TextUtils.isEmpty(standardModel.getOrder())) {
                    standardModel.setOrder(ServiceUtils.getOrderNumber());
                }

                //判断当前是否已经存过了
                List<CellStateModel> cellStateModelList = GreenDaoHelper.getInstance(getApplicationContext()).getListByOrderNumber(standardModel.getOrder());

                Intent intent = new Intent(getApplicationContext(), MealsActivity.class);

                // If the order already has stored cells, the first cell's code replaces the
                // scanned one and "addCell" is true, so the new food joins that order. Example:
                // order "X" stored with code "4821" makes the extras carry code "4821" and addCell
                // true.
                if (ServiceUtils.isNotEmpty(cellStateModelList)) {
                    standardModel.setCode(cellStateModelList.get(0).getCode());
                    intent.putExtra("addCell", true);
                } else {
                    intent.putExtra("addCell", false);
                }
                LogUtil.d(TAG, "saveMeals::mealsCode:" + standardModel.getCode() + ",orderNumber:" + standardModel.getOrder());
                // MealsActivity reads the extras "mealsCode", "orderNumber", "mealsMobile" and
                // "addCell".
                intent.putExtra("mealsCode", standardModel.getCode());
                intent.putExtra("orderNumber", standardModel.getOrder());
                intent.putExtra("mealsMobile", standardModel.getUser());
                startActivity(intent);

            }

        }

    }


    /**
     * 自动匹配开锁个数或全部开锁
     *
     * @param standardModel 标准格式二维码取餐数据
     */
    protected void takeMeals(StandardModel standardModel) {
        // Opens every cell stored under the scanned code and sets openDoorCount to their number
        // with count back at 0, so result callbacks can be tallied against it.
        if (standardModel != null) {
            mealsType = 2;
            orderNumber = standardModel.getOrder();
            mealsCode = standardModel.getCode();
            if (StringUtils.isNotEmpty(standardModel.getCode())) {
                //通过取餐码查询需要取得
                List<CellStateModel> cellStateModels = GreenDaoHelper.getInstance(getApplicationContext()).getListByCode(standardModel.getCode());
                if (ServiceUtils.isNotEmpty(cellStateModels)) {

                    //需要开锁的格口数量
                    count = 0;
                    // Example: three stored cells give openDoorCount 3 and three openDoor
                    // commands, one per cell number.
                    openDoorCount = cellStateModels.size();
                    for (CellStateModel model : cellStateModels) {
                        //打开锁
                        LogUtil.d(TAG, "takeMeals::openDoor:" + model.getCellNo());
                        // Uses the static service directly, so initHardWare must have assigned it
                        // beforehand.
                        hardwareControlService.openDoor(model.getCellNo());
                        //判断取餐时是否需要自动关灯
                        boolean auto = sharedPreferenceHelper.getBoolean("autoLight", false);
                        //取餐自动关灯
                        if (auto) {
                            //自动关灯
                            AUVLogUtil.e(TAG, "openCellResult::closeLight:" + model.getCellNo());
                            // With "autoLight" on, each opened cell's light is turned off and the
                            // database row is set to 0 so its stored state matches.
                            hardwareControlService.closeLight(model.getCellNo());
                            //更新到数据库
                            GreenDaoHelper.getInstance(getApplicationContext()).updateCellLightState(model.getCellNo(), 0);
                        }
                        //判断取餐时是否需要自动关闭加热
                        boolean autoHeat = sharedPreferenceHelper.getBoolean("autoHeat", false);
                        if (autoHeat) {
                            //自动关闭加热
                            AUVLogUtil.e(TAG, "openCellResult::closeHeating:" + model.getCellNo());
                            // "autoHeat" works the same way for the heating element; both settings
                            // are read again for every cell.
                            hardwareControlService.closeHeating(model.getCellNo());
                            //更新到数据库
                            GreenDaoHelper.getInstance(getApplicationContext()).updateCellHeatState(model.getCellNo(), 0);
                        }

                    }
                } else {
                    // No stored cells for the code, or an empty code, both give the same not-found
                    // message.
                    hideDialog();
                    ToastUtil.showToast(getString(R.string.no_found_order));
                }

            } else {
                hideDialog();
                ToastUtil.showToast(getString(R.string.no_found_order));
            }
        }
    }

    /**
     * 判断开锁个数
     *
     */
    private void takeMealsByUser(StandardModel standardModel) {
        // Same tally setup as takeMeals, but it looks cells up by the user field and only opens
        // the doors, with no automatic light or heating changes.
        if (standardModel != null) {
            mealsType = 2;
            orderNumber = standardModel.getOrder();
            mealsCode = standardModel.getCode();
            // Stores the user from this scan, overwriting the blank set by handScanMeals.
            mobile = standardModel.getUser();
            if (StringUtils.isNotEmpty(standardModel.getUser())) {
                //通过手机号查询需要取得
                List<CellStateModel> cellStateModels = GreenDaoHelper.getInstance(getApplicationContext()).getListByUser(standardModel.getUser());
                if (ServiceUtils.isNotEmpty(cellStateModels)) {
                    //需要开锁的格口数量
                    count = 0;
                    openDoorCount = cellStateModels.size();
                    for (CellStateModel model : cellStateModels) {
                        //打开锁
                        hardwareControlService.openDoor(model.getCellNo());
                    }
                } else {
                    hideDialog();
                    //未找到订单
                    ToastUtil.showToast(getString(R.string.no_found_order));
                }

            } else {
                hideDialog();
                //未找到订单
                ToastUtil.showToast(getString(R.string.no_found_order));

            }
        }

    }

    /**
     * 同步更改流程
     */
    @Override
    public void syncCellInfoListener() {
        //更改设备
        changeDevice();

    }

    /**
     * 更改设备
     */
    private void changeDevice() {
        // Runs on a sync callback and refetches the device config only when the network is up, no
        // cell holds an order, and both "deviceName" and "initKey" are cached.
        LogUtil.d(TAG, "changeDevice::");
        String deviceId = MMKVUtils.getInstance().getString("deviceName", "");
        String initKey = MMKVUtils.getInstance().getString("initKey", "");
        if (!ServiceUtils.isNetworkConnected(getApplicationContext())) {
            //网络不可用
            ToastUtil.showToast(getString(R.string.please_check_intrnet));
            return;
        }

        //判断格口是否有订单
        List<CellStateModel> openCellList = GreenDaoHelper.getInstance(getApplicationContext()).getUseCell();
        // Any cell in use blocks the reconfiguration, so stored food is never reassigned to a
        // different cell layout.
        if (ServiceUtils.isNotEmpty(openCellList)) {
            //有订单不需要注册设备
            LogUtil.d(TAG, "changeDevice::have order");
            return;
        }

        if (!StringUtils.isEmpty(deviceId) && !StringUtils.isEmpty(initKey)) {
            LogUtil.d(TAG, "changeDevice::deviceId:" + deviceId);

            // On success the steps must stay in this order: the new JSON is saved first, because
            // initCellState inside changeHardWare reads "deviceInit" from MMKV.
            HttpRequest.deviceInit(0, deviceId, initKey, new OnHttpResponseListenerImpl(new OnHttpResponseListener() {
                @Override
                public void onHttpResponse(int resultCode, String resultJson, Exception exception) {

                }

                @Override
                public void onHttpSuccess(int resultCode, String resultData, String resultMsg) {
                    // Then local data is cleared, cells are inserted from the new config, the
                    // hardware is restarted, and "syncCellSuccess" is posted for the main screen.
                    LogUtil.d(TAG, "onHttpSuccess::resultData:" + resultData);
                    DeviceInitModel deviceInitModel = JSON.parseObject(resultData, DeviceInitModel.class);
                    if (deviceInitModel != null) {
                        //保存到本地
                        MMKVUtils.getInstance().saveString("deviceInit", resultData);
                        //清除存餐和定位信息
                        GreenDaoHelper.getInstance(getApplicationContext()).deleteInitData();
                        //处理本地箱门
                        handDevice(deviceInitModel);
                        //更改硬件模块
                        changeHardWare();
                        //通知主页更改
                        EventBus.getDefault().post(new MessageEvent("syncCellSuccess", ""));
                        //隐藏dialog
                        hideDialog();
                    } else {
                        //失败
                        hideDialog();
                        // A null parse result counts as failure; a toast appears only when the
                        // server sent a message.
                        if (StringUtils.isNotEmpty(resultMsg)) {
                            ToastUtil.showToast(resultMsg);
                        }
                    }
                }

                @Override
                public void onHttpError(int resultCode, String resultMsg) {
                    // A request failure closes the dialog and shows the server message only when
                    // one is given.
                    hideDialog();
                    LogUtil.d(TAG, "onHttpError::resultMsg:" + resultMsg);
                    //失败
                    if (StringUtils.isNotEmpty(resultMsg)) {
                        ToastUtil.showToast(resultMsg);
                    }
                }
            }));
        }
    }


    /**
     * 改动硬件模块
     */
    private void changeHardWare() {
        // Does nothing until a service exists. The order unInitHardWare, initCellState,
        // initHardWare lets the new board list reach startCouplingTransaction and gets past the
        // isStart check.
        if (hardwareControlService != null) {
            unInitHardWare();
            //主板格口
            initCellState();
            initHardWare();
        }
    }

    /**
     * 存储当前设置信息
     *
     * @param deviceInitModel
     */
    private void handDevice(DeviceInitModel deviceInitModel) {

        // Nothing happens for an empty struct, and then the stored summary strings keep their old
        // values.
        List<AuvBoardInfo> auvBoardInfos = deviceInitModel.getStruct();
        if (ServiceUtils.isNotEmpty(auvBoardInfos)) {
            // Sums cellSum over every struct entry to give the total cell count saved below.
            int num = 0;
            for (AuvBoardInfo auvBoardInfo : auvBoardInfos) {
                //格口列表
                List<CellStateModel> cellList = auvBoardInfo.getCellList();
                AUVBoardCellInit boardCellInit = new AUVBoardCellInit();
                boardCellInit.setBoardNo(auvBoardInfo.getMainBoard());
                boardCellInit.setCellCount(auvBoardInfo.getCellSum());
                num += auvBoardInfo.getCellSum();
                if (cellList != null) {
                    for (CellStateModel cellStateModel : cellList) {
                        // Tags each cell with its entry's main board id before the lookup and
                        // insert.
                        cellStateModel.setBoardId(auvBoardInfo.getMainBoard());
                        // Looks a cell up by cell number alone, and a row is inserted only when
                        // none exists, so existing rows keep their state.
                        CellStateModel storedCell = GreenDaoHelper.getInstance(getApplicationContext()).getByCellNo(cellStateModel.getCellNo());
                        if (storedCell == null) {
                            //格口数据库临时保存，格口
                            GreenDaoHelper.getInstance(getApplicationContext()).insertCellState(cellStateModel);
                        }
                    }
                }
            }

            //配柜步骤
            String oneCount = getString(R.string.one_device);
            String moreCount = getString(R.string.one_many_device);
            // One entry gives the one_device text; otherwise one_many_device is formatted with the
            // entry count minus one. Example: boards with cellSum 10, 12 and 8 give
            // one_many_device with 2, and "cellCount" becomes "30".
            String deviceStruct = auvBoardInfos.size() == 1 ? oneCount : String.format(moreCount, auvBoardInfos.size() - 1);
            String cellCount = String.valueOf(num);
            sharedPreferenceHelper.saveString("deviceStruct", deviceStruct);
            sharedPreferenceHelper.saveString("cellCount", cellCount);
            sharedPreferenceHelper.saveString("customerPhone", deviceInitModel.getCustomerPhone());
        }
    }
}
