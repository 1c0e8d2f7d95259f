/*
 * Drives a locker screen where a user picks one of four cell kinds to store a meal in: normal or
 * heated, small or big. The start intent supplies the meal code, order number and phone number. A
 * saved mode chooses the path. Mode 1 picks a free cell from the local database and opens its
 * door, and the door result comes back as an EventBus message that marks the cell used. Any other
 * mode creates an order, or adds a cell to an existing order, through the server. Both paths end
 * on the success screen, and a countdown returns to the main screen when the user does nothing.
 */
package com.landeren.auvandroid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.event.MessageEvent;
import com.ralnovo.listener.OnHttpResponseListener;
import com.landeren.auvandroid.listener.OnHttpResponseListenerImpl;
import com.landeren.auvandroid.model.CellStateModel;
import com.landeren.auvandroid.model.CreateOrderModel;
import com.landeren.auvandroid.model.CreateOrderResultModel;
import com.landeren.auvandroid.model.DeviceCellInfo;
import com.landeren.auvandroid.model.StandardModel;
import com.landeren.auvandroid.utils.GreenDaoHelper;
import com.landeren.auvandroid.utils.HttpRequest;
import com.landeren.auvandroid.utils.JSON;
import com.landeren.auvandroid.utils.LogUtil;
import com.landeren.auvandroid.utils.ServiceUtils;
import com.landeren.auvandroid.utils.StringUtils;
import com.landeren.auvandroid.utils.ToastUtil;
import com.landeren.auvandroid.utils.UIUtils;
import com.landeren.auvandroid.view.dialog.AlertDialog;
import com.landeren.auvandroid.view.dialog.MealsFailDialog;
import com.ralnovo.utils.MMKVUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the cell kinds, handles taps on them and on cancel-order, and reacts to door-open results.
 * The same instance can be reused through onNewIntent, so per-visit state is reset in initData
 * rather than in field initializers.
 */
public class MealsActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout backLayout;
    private RelativeLayout nsmallLayout;
    private RelativeLayout nbigLayout;
    private RelativeLayout hsmallLayout;
    private RelativeLayout hbigLayout;
    private TextView titleTextView, timeTextView, alreadyUseCellTextView, tipOpenDoorTextView, cancleOrderTextView;
    private TextView nsmallTextView, nbigTextView, hsmallTextView, hbigTextView;
    private TextView nsmallPriceTextView, nbigPriceTextView, hsmallPriceTextView, hbigPriceTextView;
    private GreenDaoHelper greenDaoHelper;
    /**
     * Static, so the code and order number are shared by every instance of this screen;
     * saveMealsSuccess overwrites both before they are passed on to the success screen.
     */
    private static String mealsCode, orderNumber;
    private String mobile;
    /**
     * Exists only while the countdown runs; onStart creates it, and onStop, onDestroy or add-cell
     * mode clear it and drop its pending messages.
     */
    private CountDownHandler countDownHandler;
    /**
     * Read from the "addCell" extra; true means a further cell is being added to the order in
     * orderNumber, which shows the cancel button and hides the countdown.
     */
    private boolean isAddCell;
    private MealsFailDialog mealsFailDialog;
    /**
     * Routes door results in openCellResult: when true they count as cancel-order openings,
     * otherwise as a meal being stored. It also blocks localMealsByCode while a cancel is in
     * progress.
     */
    private boolean isCancleOrder = false;
    /**
     * Storage mode read from MMKV key "saveMode" with default 1; 1 means local database and device
     * control, and any other value means cloud orders.
     */
    private int mealseMode = 1;
    private DeviceCellInfo deviceCellInfo;
    private static final int PAY_REQUEST_CODE = 1000;
    private CreateOrderModel createOrderModel;
    /**
     * openCount is how many doors a cancel opened and handCount how many results have come back;
     * the cancel finishes when the two are equal.
     */
    private int openCount = 0, handCount = 0;
    /**
     * Collects the cell numbers reported during a cancel, each followed by a comma, for the Cancel
     * record sent to the server.
     */
    private StringBuffer cellNoSb = new StringBuffer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate::");
        setContentView(R.layout.activity_meals);
        EventBus.getDefault().register(this);
        initView();
        initData(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initData(intent);
    }

    /**
     * Resets cancel state and counters, reads the extras, fills in the cell counts for the current
     * mode and switches the layout between the new-order and add-cell states.
     */
    private void initData(Intent intent) {
        isCancleOrder = false;
        openCount = 0;
        handCount = 0;

        mealsCode = intent.getStringExtra("mealsCode");
        orderNumber = intent.getStringExtra("orderNumber");

        LogUtil.d(TAG, "initData::mealsCode:" + mealsCode + ",orderNumber:" + orderNumber);

        mobile = intent.getStringExtra("mealsMobile");
        isAddCell = intent.getBooleanExtra("addCell", false);

        // The database helper is created once and kept when onNewIntent calls this again.
        if (greenDaoHelper == null) {
            greenDaoHelper = GreenDaoHelper.getInstance(getApplicationContext());
        }

        // The mode is re-read on each call, so a change to "saveMode" takes effect the next time
        // this screen receives an intent.
        mealseMode = MMKVUtils.getInstance().getInt("saveMode", 1);
        if (mealseMode == 1) {
            showLocalData();
        } else {
            showCloudData();
        }

        // In add-cell mode the tip shows how many cells the order already holds. In local mode
        // that is the number of records with this meal code, and it stays at 1 when none are found
        // or in cloud mode, so three matching records give the text formatted with 3.
        if (isAddCell) {
            String tipStr = getString(R.string.order_already_cell_count);
            int openCount = 1;
            if (mealseMode == 1) {
                List<CellStateModel> cellStateModelList = greenDaoHelper.getListByCode(mealsCode);
                if (!ServiceUtils.isEmpty(cellStateModelList)) {
                    openCount = cellStateModelList.size();
                }
            }
            tipStr = String.format(tipStr, openCount);
            alreadyUseCellTextView.setText(tipStr);
            alreadyUseCellTextView.setVisibility(View.VISIBLE);
            tipOpenDoorTextView.setVisibility(View.INVISIBLE);
            cancleOrderTextView.setVisibility(View.VISIBLE);
            timeTextView.setVisibility(View.GONE);
        } else {
            alreadyUseCellTextView.setVisibility(View.INVISIBLE);
            tipOpenDoorTextView.setVisibility(View.VISIBLE);
            cancleOrderTextView.setVisibility(View.GONE);
            timeTextView.setVisibility(View.VISIBLE);
        }

        initHardWare();
    }

    /**
     * Starts a fresh countdown each time the screen becomes visible, because onStop cancels it. In
     * add-cell mode no countdown runs, and any leftover handler is cleared.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (isAddCell) {
            if (countDownHandler != null) {
                countDownHandler.removeCallbacksAndMessages(null);
                countDownHandler = null;
            }
        } else {
            countDownHandler = new CountDownHandler(this);
            Message countDownMessage = new Message();
            // The first message carries 19000 ms and arrives after one second. The handler then
            // shows 19, 18, down to 1 once a second and leaves after showing 1, about 19 seconds
            // after onStart.
            countDownMessage.obj = 1000 * 19;
            countDownHandler.sendMessageDelayed(countDownMessage, 1000);//发个消息过去
        }
    }

    /**
     * Local mode: counts unused cells for each (big, warm) pair, (0,0) normal small, (1,0) normal
     * big, (0,1) heated small and (1,1) heated big. An empty or missing list shows the zero string
     * in the same format.
     */
    private void showLocalData() {
        String tipStr = getString(R.string.surplus_cell_count);
        List<CellStateModel> cellStateModelList = greenDaoHelper.getNoUseCell(0, 0);
        if (ServiceUtils.isNotEmpty(cellStateModelList)) {
            nsmallTextView.setText(String.format(tipStr, String.valueOf(cellStateModelList.size())));
        } else {
            nsmallTextView.setText(String.format(tipStr, getString(R.string.zero)));
        }

        cellStateModelList = greenDaoHelper.getNoUseCell(1, 0);
        if (ServiceUtils.isNotEmpty(cellStateModelList)) {
            nbigTextView.setText(String.format(tipStr, String.valueOf(cellStateModelList.size())));
        } else {
            nbigTextView.setText(String.format(tipStr, getString(R.string.zero)));
        }

        cellStateModelList = greenDaoHelper.getNoUseCell(0, 1);
        if (ServiceUtils.isNotEmpty(cellStateModelList)) {
            hsmallTextView.setText(String.format(tipStr, String.valueOf(cellStateModelList.size())));
        } else {
            hsmallTextView.setText(String.format(tipStr, getString(R.string.zero)));
        }

        cellStateModelList = greenDaoHelper.getNoUseCell(1, 1);
        if (ServiceUtils.isNotEmpty(cellStateModelList)) {
            hbigTextView.setText(String.format(tipStr, String.valueOf(cellStateModelList.size())));
        } else {
            hbigTextView.setText(String.format(tipStr, getString(R.string.zero)));
        }
    }

    /**
     * Cloud mode: fetches the device's free cell counts and prices behind a progress dialog. On
     * success the parsed result is kept in deviceCellInfo, which the click handlers and cloudMeals
     * depend on. On failure only a toast is shown, so deviceCellInfo stays as it was.
     */
    private void showCloudData() {
        showDialog(getString(R.string.request_data));
        HttpRequest.getDeviceInfo(
                0,
                new OnHttpResponseListenerImpl(new OnHttpResponseListener() {
                    @Override
                    public void onHttpSuccess(int tag, String result, String message) {
                        LogUtil.d(TAG, "onHttpSuccess::");
                        hideDialog();
                        deviceCellInfo = JSON.parseObject(result, DeviceCellInfo.class);
                        if (deviceCellInfo != null) {
                            showCellInfoData(deviceCellInfo);
                        }
                    }

                    @Override
                    public void onHttpError(int tag, String errorMessage) {
                        hideDialog();
                        if (StringUtils.isNotEmpty(errorMessage)) {
                            ToastUtil.showToast(errorMessage);
                        }
                    }

                    @Override
                    public void onHttpResponse(int tag, String result, Exception error) {

                    }
                })
        );
    }

    private void initView() {
        backLayout = findViewById(R.id.image_back_layout);
        nsmallLayout = findViewById(R.id.normal_small_layout);
        nbigLayout = findViewById(R.id.normal_big_layout);
        hsmallLayout = findViewById(R.id.heat_small_layout);
        hbigLayout = findViewById(R.id.heat_big_layout);
        titleTextView = findViewById(R.id.title_textview);
        nsmallTextView = findViewById(R.id.normal_small_cell_num_textview);
        nbigTextView = findViewById(R.id.normal_big_cell_num_textview);
        hsmallTextView = findViewById(R.id.heat_small_cell_num_textview);
        hbigTextView = findViewById(R.id.heat_big_cell_num_textview);
        timeTextView = findViewById(R.id.right_textview);

        //添加格子使用
        alreadyUseCellTextView = findViewById(R.id.already_use_cell_textview);
        tipOpenDoorTextView = findViewById(R.id.tip_open_door_textview);
        cancleOrderTextView = findViewById(R.id.cancle_order_textview);

        nsmallPriceTextView = findViewById(R.id.small_normal_price_textview);
        nbigPriceTextView = findViewById(R.id.big_normal_price_textview);
        hsmallPriceTextView = findViewById(R.id.small_heat_price_textview);
        hbigPriceTextView = findViewById(R.id.big_heat_price_textview);


        titleTextView.setText(R.string.open_cell_meals);

        UIUtils.setAlphaChange(backLayout, nsmallLayout, nbigLayout, hsmallLayout, hbigLayout, cancleOrderTextView);

        backLayout.setOnClickListener(this);
        nsmallLayout.setOnClickListener(this);
        nbigLayout.setOnClickListener(this);
        hsmallLayout.setOnClickListener(this);
        hbigLayout.setOnClickListener(this);
        cancleOrderTextView.setOnClickListener(this);
    }

    /**
     * Fills the four count labels from the server's counts. Both small labels show the small price
     * and both big labels show the big price, because the response has only those two prices.
     */
    private void showCellInfoData(DeviceCellInfo cellInfo) {
        String tipStr = getString(R.string.surplus_cell_count);
        int smallCellCount = cellInfo.getSmall();
        nsmallTextView.setText(String.format(tipStr, String.valueOf(smallCellCount)));
        nsmallPriceTextView.setText(cellInfo.getSmallPrice());

        int bigCellCount = cellInfo.getBig();
        nbigTextView.setText(String.format(tipStr, String.valueOf(bigCellCount)));
        nbigPriceTextView.setText(cellInfo.getBigPrice());

        int smallWarmCellCount = cellInfo.getSmallWarm();
        hsmallTextView.setText(String.format(tipStr, String.valueOf(smallWarmCellCount)));
        hsmallPriceTextView.setText(cellInfo.getSmallPrice());

        int bigWarmCellCount = cellInfo.getBigWarm();
        hbigTextView.setText(String.format(tipStr, String.valueOf(bigWarmCellCount)));
        hbigPriceTextView.setText(cellInfo.getBigPrice());
    }

    /**
     * The failure dialog is built once and reused on later failures; its button callback does
     * nothing here.
     */
    private void showMealsFails() {
        if (mealsFailDialog == null) {
            mealsFailDialog = new MealsFailDialog(this, new MealsFailDialog.OnDialogButtonClickListener() {
                @Override
                public void onDialogButtonClick() {
                }
            });
        }
        mealsFailDialog.show();
    }


    /**
     * EventBus一般都是在主线程发送时间 粘性事件保证注册时就执行
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void openCellResult(MessageEvent messageEvent) {
        //判断当前界面是否在后台运行 在后台忽略接受的消息
        if (!ServiceUtils.isForeground(this)) {
            return;
        }
        // Whether a cancel is under way decides how a door result is read: as one cell being
        // emptied for the cancel, or as the cell chosen for a new meal.
        if (isCancleOrder) {
            handCancleOrder(messageEvent);
        } else {
            handMeals(messageEvent);
        }
    }

    /**
     * Handles one door result during a cancel. Each result is counted whether or not it succeeded,
     * and when every door opened by the cancel has reported, a Cancel record is built, logged and
     * sent, and the screen returns to the main screen.
     */
    private void handCancleOrder(MessageEvent messageEvent) {
        String result = messageEvent.getCommandResult();
        String cellNo = messageEvent.getMessage();
        LogUtil.d(TAG, "openCellResult::isCancleOrder:" + isCancleOrder + ",cellNo:" + cellNo);
        // The cell number is recorded before the result is checked, so cells whose door failed to
        // open are still listed in the Cancel record.
        cellNoSb.append(cellNo).append(",");
        handCount++;
        // On success the cell record is reset, and if auto light or auto heat is on, that hardware
        // is switched off and its stored state set to 0 so the database matches the device.
        if (StringUtils.isNotEmpty(result) && result.equals("openCellSuccess")) {
            greenDaoHelper.initCellStateModel(Integer.parseInt(cellNo));

            if (sharedPreferenceHelper.getBoolean("autoLight", false)) {
                hardwareControlService.closeLight(Integer.parseInt(cellNo));
                GreenDaoHelper.getInstance(getApplicationContext()).updateCellLightState(Integer.parseInt(cellNo), 0);
            }

            if (sharedPreferenceHelper.getBoolean("autoHeat", false)) {
                hardwareControlService.closeHeating(Integer.parseInt(cellNo));
                GreenDaoHelper.getInstance(getApplicationContext()).updateCellHeatState(Integer.parseInt(cellNo), 0);
            }
        } else {
            String openCellFailTips = String.format(getString(R.string.open_cell_fail), cellNo);
            ToastUtil.showToast(openCellFailTips);
        }

        // Only the last expected result completes the cancel. If a result never arrives, handCount
        // stays below openCount and the screen stays open.
        if (handCount == openCount) {
            hideDialog();
            StandardModel standardModel = new StandardModel();
            standardModel.setDevice(sharedPreferenceHelper.getString("deviceName", ""));
            standardModel.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
            standardModel.setCode(mealsCode);
            standardModel.setOrder(orderNumber);
            standardModel.setUser(mobile);
            standardModel.setNum("" + handCount);
            standardModel.setAction("Cancel");
            // Removes the trailing comma, so results for cells 3 and 7 give "3,7,", which becomes
            // "3,7".
            standardModel.setCellNo(cellNoSb.toString().substring(0, cellNoSb.length() - 1));

            cancleOrderLog(standardModel);

            // The callback address comes from shared preferences, and an empty value skips the
            // server call.
            String callBackPath = sharedPreferenceHelper.getString("callbackAddress", "");
            if (StringUtils.isNotEmpty(callBackPath)) {
                LogUtil.d(TAG, "initData::onHttpResponse::callBackPath:" + callBackPath);
                // With a callback address set, MainActivity is started from onHttpResponse.
                // Without one it goes to MainActivity and finishes at once.
                HttpRequest.sendToServerMessage(callBackPath, standardModel, 0,
                        new OnHttpResponseListener() {
                            @Override
                            public void onHttpResponse(int tag, String result, Exception error) {
                                LogUtil.d(TAG, "initData::onHttpResponse::resultJson:" + result);
                                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                                finish();
                            }

                            @Override
                            public void onHttpSuccess(int tag, String result, String message) {
                                LogUtil.d(TAG, "initData::onHttpSuccess::resultMsg:" + message);
                            }

                            @Override
                            public void onHttpError(int tag, String errorMessage) {
                                LogUtil.d(TAG, "initData::onHttpError::resultMsg:" + errorMessage);
                            }
                        });
            } else {
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
            }
        }
    }

    /**
     * Reports the cancel record through the service log only in local mode. The response is just
     * logged, and errors are ignored.
     */
    private void cancleOrderLog(StandardModel standardModel) {
        int mode = MMKVUtils.getInstance().getInt("saveMode", 1);
        //本地保存模式下上报订单取消日志
        if (mode == 1) {
            HttpRequest.serviceLog(0, standardModel, new OnHttpResponseListener() {
                @Override
                public void onHttpResponse(int tag, String result, Exception error) {
                    Log.d(TAG, "onHttpResponse::serviceLog:" + result);
                }

                @Override
                public void onHttpSuccess(int tag, String result, String message) {

                }

                @Override
                public void onHttpError(int tag, String errorMessage) {

                }
            });
        }
    }


    /**
     * Handles the door result for a new meal in local mode. On success the opened cell is marked
     * used with this code, order and user, and the success screen is shown; any other result shows
     * the failure dialog.
     */
    private void handMeals(MessageEvent messageEvent) {
        String result = messageEvent.getCommandResult();

        hideDialog();
        // Only an exact "openCellSuccess" counts as success; a null, empty or different result
        // shows the failure dialog.
        if (StringUtils.isNotEmpty(result) && result.equals("openCellSuccess")) {
            //除了箱子号别的都忽略
            String cellNo = messageEvent.getMessage();
            LogUtil.d(TAG, "openCellSuccess::cellNo:" + cellNo);
            //拿到这次改变状态的箱子号
            CellStateModel cellStateModel = GreenDaoHelper.getInstance(getApplicationContext()).getByCellNo(Integer.parseInt(cellNo));
            if (cellStateModel != null) {
                LogUtil.d(TAG, "openCellSuccess::mealsCode:" + mealsCode + ",orderNumber:" + orderNumber);
                // An empty meal code leaves the cell's existing code unchanged; the order number
                // and user are always written, even when null.
                if (StringUtils.isNotEmpty(mealsCode)) {
                    cellStateModel.setCode(mealsCode);
                }
                cellStateModel.setOrderNumber(orderNumber);
                cellStateModel.setUser(mobile);
                cellStateModel.setIsUse(1);
                GreenDaoHelper.getInstance(getApplicationContext()).updateCellState(cellStateModel);
            }


            //去成功界面
            String paramAlias = "";
            // The cell record is read again after the update. If it has an alias, the alias
            // replaces the number shown on the success screen, so cell 5 with alias "A2" is shown
            // as "A2".
            if (StringUtils.isNotEmpty(cellNo)) {
                CellStateModel model = GreenDaoHelper.getInstance(getApplicationContext()).getByCellNo(Integer.parseInt(cellNo));
                if (model != null) {
                    paramAlias = model.getCellAlias();
                }
            }
            if (StringUtils.isNotEmpty(paramAlias)) {
                cellNo = paramAlias;
            }

            Intent intent = new Intent(getApplicationContext(), CellMealsSuccessActivity.class);
            intent.putExtra("handMeals", 1);
            intent.putExtra("openCellTips", cellNo);
            intent.putExtra("mealsCode", mealsCode);
            intent.putExtra("mealsMobile", mobile);
            intent.putExtra("orderNumber", orderNumber);
            startActivity(intent);
            finish();
        } else {
            showMealsFails();
        }
    }

    private TextView getTimeTextView() {
        return timeTextView;
    }

    /**
     * Cleanup runs on every stop, so the countdown and dialogs never outlive the visible screen;
     * onStart builds a new countdown.
     */
    @Override
    protected void onStop() {
        LogUtil.d(TAG, "onStop::");
        cleanData();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy::");
        EventBus.getDefault().unregister(this);
        cleanData();
        super.onDestroy();
    }

    /**
     * Called from onStop and from onDestroy, so each step checks its own state and can safely run
     * twice.
     */
    private void cleanData() {
        if (countDownHandler != null) {
            countDownHandler.removeCallbacksAndMessages(null);
            countDownHandler = null;
        }
        hideDialog();
        if (mealsFailDialog != null && mealsFailDialog.isShowing()) {
            mealsFailDialog.dismiss();
        }
    }

    /**
     * Counts down on the main thread by sending itself a delayed message each second. It holds the
     * screen weakly so that a pending message does not keep a finished screen in memory.
     */
    public static class CountDownHandler extends Handler {
        public final WeakReference<MealsActivity> weakReference;

        public CountDownHandler(MealsActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MealsActivity mealsActivity = weakReference.get();
            // This value is in milliseconds; dividing by 1000 gives the seconds shown.
            int time = (int) msg.obj;
            mealsActivity.getTimeTextView().setText(String.valueOf(time / 1000));
            Message message = Message.obtain();
            message.obj = time - 1000;
            // More than one second left schedules the next tick with one second less; at 1000 or
            // less the time is up and the user is sent back to the main screen.
            if (time > 1000) {
                sendMessageDelayed(message, 1000);//自己的消息传给自己处理
            } else {
                mealsActivity.startActivity(new Intent(mealsActivity, MainActivity.class));
                mealsActivity.finish();
            }
        }
    }

    /**
     * Handles the back button, cancel-order and the four cell kinds. Cell taps are dropped when
     * UIUtils reports a fast repeat click, and each kind maps to a (big, warm) pair in local mode
     * or a type string in cloud mode.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancle_order_textview:
                // Set before the dialog appears so that a door result or a local cell tap arriving
                // while it is open is treated as part of the cancel.
                isCancleOrder = true;
                new AlertDialog(this, getString(R.string.confirm_cancle_order), true, new AlertDialog.OnDialogButtonClickListener() {
                    @Override
                    public void onDialogButtonClick(boolean isCancle) {
                        // The dialog's answer replaces the flag, so dismissing it puts the screen
                        // back into normal meal handling.
                        MealsActivity.this.isCancleOrder = isCancle;
                        LogUtil.d(TAG, "cancleOrder::isCancleOrder:" + isCancleOrder);
                        if (isCancle) {
                            // Opens every cell stored under the current order number. Each door
                            // result then arrives through openCellResult and is counted against
                            // openCount.
                            List<CellStateModel> cellStateModelList = greenDaoHelper.getListByOrderNumber(orderNumber);

                            if (ServiceUtils.isNotEmpty(cellStateModelList)) {
                                openCount = cellStateModelList.size();
                                handCount = 0;
                                // The counter and cell list are reset before any door opens, so a
                                // second cancel attempt does not carry over results from the
                                // first.
                                cellNoSb.setLength(0);
                                LogUtil.d(TAG, "cancleOrder::cellStateModelList:" + cellStateModelList.size());
                                for (CellStateModel cellStateModel : cellStateModelList) {
                                    if (cellStateModel != null) {
                                        hardwareControlService.openDoor(cellStateModel.getCellNo());
                                    }
                                }
                            }
                        }
                    }
                }).show();
                break;
            case R.id.normal_small_layout:
                // Each cell-kind case follows the same pattern: local mode picks and opens a cell
                // of that kind, and cloud mode first refuses a kind whose loaded count is 0.
                if (UIUtils.isFastClick()) {
                    return;
                }
                if (mealseMode == 1) {
                    localMealsByCode(0, 0);
                } else {
                    // The zero check runs only when device info has loaded; without it cloudMeals
                    // returns early and nothing happens.
                    if (deviceCellInfo != null && deviceCellInfo.getSmall() == 0) {
                        ToastUtil.showToast(getString(R.string.no_cell));
                        return;
                    }
                    cloudMeals("1");
                }
                break;
            case R.id.normal_big_layout:
                if (UIUtils.isFastClick()) {
                    return;
                }
                if (mealseMode == 1) {
                    localMealsByCode(1, 0);
                } else {
                    if (deviceCellInfo != null && deviceCellInfo.getBig() == 0) {
                        ToastUtil.showToast(getString(R.string.no_cell));
                        return;
                    }
                    cloudMeals("2");
                }
                break;
            case R.id.heat_small_layout:
                if (UIUtils.isFastClick()) {
                    return;
                }
                if (mealseMode == 1) {
                    localMealsByCode(0, 1);
                } else {
                    if (deviceCellInfo != null && deviceCellInfo.getSmallWarm() == 0) {
                        ToastUtil.showToast(getString(R.string.no_cell));
                        return;
                    }
                    cloudMeals("3");
                }
                break;
            case R.id.heat_big_layout:
                if (UIUtils.isFastClick()) {
                    return;
                }
                if (mealseMode == 1) {
                    localMealsByCode(1, 1);
                } else {
                    if (deviceCellInfo != null && deviceCellInfo.getBigWarm() == 0) {
                        ToastUtil.showToast(getString(R.string.no_cell));
                        return;
                    }
                    cloudMeals("4");
                }
                break;
            case R.id.image_back_layout:
                startActivity(new Intent(getApplicationContext(),MainActivity.class));
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the prepared createOrderModel to the server behind a progress dialog. A parsed result
     * leads to the success screen and an error shows the failure dialog. An empty or unparseable
     * success body only hides the dialog.
     */
    private void createOrder() {
        showDialog();
        HttpRequest.createOrder(
                0,
                createOrderModel,
                new OnHttpResponseListenerImpl(new OnHttpResponseListener() {
                    @Override
                    public void onHttpSuccess(int tag, String result, String message) {
                        LogUtil.d(TAG, "createOrder::onHttpSuccess::resultMsg:" + message);
                        hideDialog();
                        if (StringUtils.isNotEmpty(result)) {
                            CreateOrderResultModel resultModel = JSON.parseObject(result, CreateOrderResultModel.class);
                            if (resultModel != null) {
                                saveMealsSuccess(resultModel);
                            }
                        }
                    }

                    @Override
                    public void onHttpError(int tag, String errorMessage) {
                        LogUtil.d(TAG, "createOrder::onHttpError::resultMsg:" + errorMessage);
                        hideDialog();
                        showMealsFails();
                    }

                    @Override
                    public void onHttpResponse(int tag, String result, Exception error) {
                    }
                })
        );
    }

    /**
     * Takes the meal code from the server, which may differ from the one entered, and moves on to
     * the success screen with the cell number the server assigned.
     */
    private void saveMealsSuccess(CreateOrderResultModel resultModel) {
        // A duplication value of 1 means the server replaced the entered code with a new one, so
        // the user is told the new code in a toast.
        if (resultModel.getDuplication() == 1) {
            ToastUtil.showToast("输入的存餐码已存在，已生成新的存餐码：" + resultModel.getCode());
        }
        mealsCode = String.valueOf(resultModel.getCode());
        // In add-cell mode the existing order number is kept, so the added cell stays under the
        // parent order and is not listed under the new order id.
        if (!isAddCell) {
            orderNumber = resultModel.getOrderId();
        }
        Intent intent = new Intent(getApplicationContext(), CellMealsSuccessActivity.class);
        intent.putExtra("handMeals", 1);
        intent.putExtra("openCellTips", resultModel.getCellNo());
        intent.putExtra("mealsCode", mealsCode);
        intent.putExtra("orderNumber", orderNumber);
        startActivity(intent);
        finish();
    }

    /**
     * Builds the order request for a cell type: "1" normal small, "2" normal big, "3" heated
     * small, "4" heated big. It then either creates a new order or adds a cell to the current one.
     */
    private void cloudMeals(String type) {
        // Without loaded device info there are no prices, so the tap is ignored with no message.
        if (deviceCellInfo == null) {
            return;
        }

        String deviceId = MMKVUtils.getInstance().getString("deviceName", "");

        createOrderModel = new CreateOrderModel();
        createOrderModel.setDeviceId(deviceId);
        createOrderModel.setDeviceName(deviceId);
        createOrderModel.setType(type);
        createOrderModel.setEnding(mealsCode);
        createOrderModel.setPayType(0);
        String amount = "";

        // Big types "2" and "4" are charged the big price, and the other types the small price,
        // matching the prices shown in showCellInfoData.
        if ("2".equals(type) || "4".equals(type)) {
            amount = deviceCellInfo.getBigPrice();
        } else {
            amount = deviceCellInfo.getSmallPrice();
        }
        createOrderModel.setAmount(amount);
        // The shop order id combines the device name with a generated number, for example device
        // "D01" gives "D01_" followed by ServiceUtils.getOrderNumber().
        String shopOrderId = deviceId + "_" + ServiceUtils.getOrderNumber();
        createOrderModel.setShopOrderId(shopOrderId);

        // When adding a cell, fid links the request to the existing order, and the add-cell
        // endpoint is used instead of order creation.
        if (isAddCell) {
            createOrderModel.setFid(orderNumber);
            addMealsCell();
        } else {
            createOrder();
        }
    }

    /**
     * Same flow as createOrder, but through the add-cell endpoint, with a result that goes through
     * saveMealsSuccess in the same way.
     */
    private void addMealsCell() {
        showDialog();
        HttpRequest.addCell(
                0,
                createOrderModel,
                new OnHttpResponseListenerImpl(new OnHttpResponseListener() {
                    @Override
                    public void onHttpSuccess(int tag, String result, String message) {
                        LogUtil.d(TAG, "addCell::onHttpSuccess::resultMsg:" + message);
                        hideDialog();
                        if (StringUtils.isNotEmpty(result)) {
                            CreateOrderResultModel resultModel = JSON.parseObject(result, CreateOrderResultModel.class);
                            if (resultModel != null) {
                                saveMealsSuccess(resultModel);
                            }
                        }
                    }

                    @Override
                    public void onHttpError(int tag, String errorMessage) {
                        LogUtil.d(TAG, "addCell::onHttpError::resultMsg:" + errorMessage);
                        hideDialog();
                        showMealsFails();
                    }

                    @Override
                    public void onHttpResponse(int tag, String result, Exception error) {

                    }
                })
        );
    }

    /**
     * Local mode: picks a random unused cell of the given size and heating and opens its door. The
     * cell is marked used later, when the door result arrives in handMeals. Auto light and heat
     * are switched on at once, and their stored state is set to 1.
     */
    private void localMealsByCode(int cellBig, int cellWarm) {
        // Ignored while a cancel is in progress, so a tap during a cancel cannot open a new cell.
        if (isCancleOrder) {
            return;
        }

        if (hardwareControlService == null) {
            ToastUtil.showToast(getString(R.string.no_connect_hardware));
            return;
        }
        if (!hardwareControlService.isStart()) {
            ToastUtil.showToast(getString(R.string.no_connect_hardware));
            return;
        }
        isCancleOrder = false;

        // The list is read fresh from the database at tap time, so the choice reflects cells freed
        // or used since the counts were shown.
        List<CellStateModel> cellStateModelList = GreenDaoHelper.getInstance(getApplicationContext()).getNoUseCell(cellBig, cellWarm);
        if (ServiceUtils.isNotEmpty(cellStateModelList)) {
            int index = ServiceUtils.getRandomCell(cellStateModelList.size());
            CellStateModel cellStateModel;
            // An index outside the list falls back to the first free cell, so with three free
            // cells any index other than 0 to 2 opens the first one.
            if (index >= 0 && index < cellStateModelList.size()) {
                cellStateModel = cellStateModelList.get(index);
            } else {
                cellStateModel = cellStateModelList.get(0);
            }
            LogUtil.d(TAG, "mealsByCode::openDoor:" + cellStateModel.getCellNo());
            hardwareControlService.openDoor(cellStateModel.getCellNo());

            // Light and heat are switched on before the door result is known; a failed opening
            // still leaves them on, and handMeals only shows the failure dialog.
            if (sharedPreferenceHelper.getBoolean("autoLight", false)) {
                hardwareControlService.openLight(cellStateModel.getCellNo());
                GreenDaoHelper.getInstance(getApplicationContext()).updateCellLightState(cellStateModel.getCellNo(), 1);
            }

            if (sharedPreferenceHelper.getBoolean("autoHeat", false)) {
                hardwareControlService.openHeating(cellStateModel.getCellNo());
                GreenDaoHelper.getInstance(getApplicationContext()).updateCellHeatState(cellStateModel.getCellNo(), 1);
            }

        } else {
            ToastUtil.showToast(getString(R.string.no_cell_meals));
        }
    }

    /**
     * A successful return with PAY_REQUEST_CODE creates the order from the createOrderModel
     * already built by cloudMeals.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == PAY_REQUEST_CODE) {
            createOrder();
        }
    }
}
