/*
 * Shows the confirmation screen after compartments are opened for depositing or collecting a meal,
 * then reports the result. initData reads the intent extras and passes them to mealsResult.
 * mealsResult sets the screen text, builds one StandardModel from local cell records, and posts it
 * to the service log and to an optional callback address. A CountDownHandler started in onStart
 * counts down on the back-home button and then returns to MainActivity. openCellResult, fed by
 * sticky EventBus events, reruns mealsResult as a collection once every expected door has reported
 * success.
 */
package com.landeren.auvandroid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.event.MessageEvent;
import com.ralnovo.listener.OnHttpResponseListener;
import com.landeren.auvandroid.model.CellStateModel;
import com.landeren.auvandroid.model.OrdersModel;
import com.landeren.auvandroid.model.PizzaHutResultModel;
import com.landeren.auvandroid.model.StandardModel;
import com.landeren.auvandroid.utils.GreenDaoHelper;
import com.landeren.auvandroid.utils.HttpRequest;
import com.landeren.auvandroid.utils.JSON;
import com.landeren.auvandroid.utils.LogUtil;
import com.landeren.auvandroid.utils.ServiceUtils;
import com.landeren.auvandroid.utils.StringUtils;
import com.landeren.auvandroid.utils.ToastUtil;
import com.landeren.auvandroid.utils.UIUtils;
import com.ralnovo.utils.MMKVUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CellMealsSuccessActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = CellMealsSuccessActivity.class.getSimpleName();
    private TextView titleTextView;
    private TextView timeTextView;
    private TextView backHomeTextView;
    private TextView addCellTextView;
    private TextView cellNoTextView;
    private TextView mealsTipsTextView;
    private RelativeLayout backLayout;
    /**
     * 1 selects the deposit branch in mealsResult; any other value selects the collection branch.
     */
    private int mealsType;
    /**
     * Comma-separated cell labels, shown to the user and counted for the reported num.
     */
    private String mealsTips;
    private String mealsCode;
    private String orderNumber;
    private String mobile;
    private CountDownHandler countDownHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cell_meals_success);
        // Registered here and unregistered only in onDestroy, so door results keep arriving
        // between onStop and onStart; openCellResult filters them by foreground state.
        EventBus.getDefault().register(this);
        initView();
    }

    private void initView() {
        titleTextView = findViewById(R.id.title_textview);
        timeTextView = findViewById(R.id.right_textview);
        backHomeTextView = findViewById(R.id.back_home_textview);
        addCellTextView = findViewById(R.id.add_cell_textview);
        cellNoTextView = findViewById(R.id.cell_no_textview);
        mealsTipsTextView = findViewById(R.id.meals_tips_textview);
        backLayout = findViewById(R.id.image_back_layout);

        UIUtils.setAlphaChange(backHomeTextView, addCellTextView, backLayout);
        timeTextView.setVisibility(View.GONE);
        backLayout.setOnClickListener(this);
        backHomeTextView.setOnClickListener(this);
        addCellTextView.setOnClickListener(this);

        // Reads the launching intent; onNewIntent repeats the same step when an existing instance
        // is reused.
        initData(getIntent());
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initData(intent);
    }

    private void initData(Intent intent) {
        // Runs before the extras are read, on every create and every new intent.
        initHardWare();
        // A missing extra defaults to 1, so an intent without handMeals is treated as a deposit.
        mealsType = intent.getIntExtra("handMeals", 1);
        mealsTips = intent.getStringExtra("openCellTips");
        mealsCode = intent.getStringExtra("mealsCode");
        orderNumber = intent.getStringExtra("orderNumber");
        mobile = intent.getStringExtra("mealsMobile");
        mealsResult(mealsType, mealsTips, mealsCode, orderNumber, mobile);
    }

    /**
     * Picks the deposit or collection branch, updates titles and tips, and fills standardModel;
     * both uploads at the end send this same model, so every setter must run before them.
     */
    private void mealsResult(int mealsType, final String mealsTips, String mealsCode, String orderNumber, final String mobile) {

        final StandardModel standardModel = new StandardModel();
        standardModel.setCode(mealsCode);
        standardModel.setOrder(orderNumber);
        standardModel.setCellNo(mealsTips);
        standardModel.setUser(mobile);
        // The result code is fixed at "200"; the timestamp is in whole seconds, e.g. 12345678 ms
        // becomes "12345".
        standardModel.setResultCode("200");
        standardModel.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
        standardModel.setDevice(sharedPreferenceHelper.getString("deviceName", ""));

        if (mealsType == 1) {
            addCellTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(R.string.meals_already_open_cell);
            // The mobile-specific tip needs a non-empty value that also passes isPhoneNumber;
            // otherwise the generic tip is shown.
            if (StringUtils.isNotEmpty(mobile) && ServiceUtils.isPhoneNumber(mobile)) {
                String str = String.format(getString(R.string.tips_mobile_meals_finished), mealsCode, mobile);
                mealsTipsTextView.setText(str);
            } else {
                mealsTipsTextView.setText(R.string.tips_meals_finished);
            }

            List<CellStateModel> cellStateModelList = GreenDaoHelper.getInstance(getApplicationContext()).getListByOrderNumber(orderNumber);
            // More than one stored cell for the order means cells were added to it, so all cell
            // numbers are joined and the action becomes SaveAdd; with zero or one row, cellNo
            // keeps the value of mealsTips.
            if (ServiceUtils.isNotEmpty(cellStateModelList) && cellStateModelList.size() > 1) {
                StringBuilder cellNo = new StringBuilder();
                for (CellStateModel cellStateModel : cellStateModelList) {
                    cellNo.append(cellStateModel.getCellNo());
                    cellNo.append(",");
                }
                // Drops the trailing comma: cells 3 and 5 build "3,5," and then become "3,5".
                if (cellNo.length() > 0) {
                    standardModel.setCellNo(cellNo.toString().substring(0, cellNo.length() - 1));
                }
                standardModel.setAction("SaveAdd");
            } else {
                standardModel.setAction("Save");
            }

            standardModel.setResultMsg(getString(R.string.save_meals_success));
        } else {
            addCellTextView.setVisibility(View.GONE);
            standardModel.setResultMsg(getString(R.string.take_meals_success));
            titleTextView.setText(R.string.take_meals_already_open_cell);
            mealsTipsTextView.setText(R.string.tips_take_meals_finished);

            List<CellStateModel> cellStateModelList;
            // A non-empty mobile selects the lookup by user, otherwise by meal code, and the
            // action name records which one was used.
            if (StringUtils.isNotEmpty(mobile)) {
                standardModel.setAction("TakeByUser");
                cellStateModelList = GreenDaoHelper.getInstance(getApplicationContext()).getListByUser(mobile);
            } else {
                standardModel.setAction("TakeByCode");
                cellStateModelList = GreenDaoHelper.getInstance(getApplicationContext()).getListByCode(mealsCode);
            }
            if (ServiceUtils.isNotEmpty(cellStateModelList)) {
                List<OrdersModel> ordersModels = new ArrayList<>();
                for (CellStateModel cellStateModel : cellStateModelList) {
                    Log.d(TAG, "cellStateModel:" + cellStateModel.getCellNo());
                    OrdersModel model = new OrdersModel();
                    model.setOrder(cellStateModel.getOrderNumber());
                    model.setCode(cellStateModel.getCode());
                    model.setUser(cellStateModel.getUser());
                    // Several cells can belong to one order; isSameOrder keeps only the first
                    // model for each non-empty order number.
                    if (!isSameOrder(ordersModels, model)) {
                        ordersModels.add(model);
                    }
                    // Every matched cell, whether or not its order was a duplicate, is passed to
                    // initCellStateModel by cell number after its data has been copied.
                    GreenDaoHelper.getInstance(getApplicationContext()).initCellStateModel(cellStateModel.getCellNo());
                }
                standardModel.setOrders(ordersModels);
            }
        }

        Log.d(TAG, "mealsTips:" + mealsTips);
        int cellCount = 0;
        if (!TextUtils.isEmpty(mealsTips)) {
            String cellOpenStr = getString(R.string.cell_opened);
            String cellOpenedInfo = String.format(cellOpenStr, mealsTips);
            cellNoTextView.setText(cellOpenedInfo);
            // num counts the comma-separated labels, e.g. "3,5" gives 2; an empty or null
            // mealsTips leaves it at 0.
            String[] cells = mealsTips.split(",");
            cellCount = cells != null ? cells.length : 0;
        }
        standardModel.setNum(String.valueOf(cellCount));
        // saveMode defaults to 1, so the service log is sent unless another value is stored; its
        // reply is only logged.
        int saveMode = MMKVUtils.getInstance().getInt("saveMode", 1);
        if (saveMode == 1) {
            HttpRequest.serviceLog(0, standardModel, new OnHttpResponseListener() {
                @Override
                public void onHttpResponse(int flag, String resultJson, Exception e) {
                    Log.d(TAG, "onHttpResponse::serviceLog:" + resultJson);
                }

                @Override
                public void onHttpSuccess(int flag, String url, String result) {

                }

                @Override
                public void onHttpError(int flag, String errorMsg) {

                }
            });
        }

        // The callback is posted only when an address is configured.
        String callBackPath = sharedPreferenceHelper.getString("callbackAddress", "");
        if (StringUtils.isNotEmpty(callBackPath)) {
            LogUtil.d(TAG, "initData::onHttpResponse::callBackPath:" + callBackPath);
            HttpRequest.sendToServerMessage(callBackPath, standardModel, 0, new OnHttpResponseListener() {
                @Override
                public void onHttpResponse(int flag, String resultJson, Exception e) {
                    LogUtil.d(TAG, "initData::onHttpResponse::resultJson:" + resultJson);
                    // With the default customType of 101, the reply is parsed into a result model
                    // and its error message is logged; other types only log the raw JSON.
                    int customType = sharedPreferenceHelper.getInt("customType", 101);
                    if (customType == 101) {
                        PizzaHutResultModel pizzaHutResultModel = JSON.parseObject(resultJson, PizzaHutResultModel.class);
                        if (pizzaHutResultModel != null) {
                            LogUtil.d(TAG, "initData::onHttpResponse::pizzaHutResultModel:" + pizzaHutResultModel.getErrorMsg());
                        }
                    }
                }

                @Override
                public void onHttpSuccess(int flag, String url, String result) {
                    LogUtil.d(TAG, "initData::onHttpSuccess::resultMsg:" + result);
                }

                @Override
                public void onHttpError(int flag, String errorMsg) {
                    LogUtil.d(TAG, "initData::onHttpError::resultMsg:" + errorMsg);
                }
            });
        }
    }

    /**
     * Returns true only when a listed model has the same non-empty order number. An empty list, or
     * an empty order on either side, never matches, so each model without an order is added.
     */
    private boolean isSameOrder(List<OrdersModel> ordersModels, OrdersModel ordersModel) {
        if (ServiceUtils.isEmpty(ordersModels)) return false;
        boolean isSame = false;
        for (OrdersModel model : ordersModels) {
            if (StringUtils.isNotEmpty(model.getOrder()) && StringUtils.isNotEmpty(ordersModel.getOrder())) {
                if (ordersModel.getOrder().equals(model.getOrder())) {
                    isSame = true;
                    break;
                }
            }
        }
        return isSame;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restarts from the full time on every onStart, because onStop discards the previous
        // handler.
        countDownHandler = new CountDownHandler(this);
        Message msg = new Message();
        // Milliseconds left; the first tick runs one second later and shows 19.
        msg.obj = 19000;
        countDownHandler.sendMessageDelayed(msg, 1000L);
    }

    private TextView getTextView() {
        return backHomeTextView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event goes to the scanner parser; with no parser the event is consumed, so
        // keys reach no view.
        if (scanGunKeyEventUtils == null) {
            return true;
        }
        return scanGunKeyEventUtils.analysisKeyEvent(event);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop::");
        if (countDownHandler != null) {
            // Pending ticks are removed so the countdown cannot navigate away while the screen is
            // stopped.
            countDownHandler.removeCallbacksAndMessages(null);
            countDownHandler = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy::");
        EventBus.getDefault().unregister(this);
        if (countDownHandler != null) {
            countDownHandler.removeCallbacksAndMessages(null);
            countDownHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_home_textview:
            case R.id.image_back_layout:
                LogUtil.d(TAG, "back home");
                // Both back controls open MainActivity and finish this screen.
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
                break;
            case R.id.add_cell_textview: // 回到开门界面 持续开门
                // Passes the code, order and mobile stored by the last initData, so MealsActivity
                // can open more cells for the same order.
                Intent intent = new Intent(getApplicationContext(), MealsActivity.class);
                intent.putExtra("addCell", true);
                intent.putExtra("mealsCode", mealsCode);
                intent.putExtra("orderNumber", orderNumber);
                intent.putExtra("mealsMobile", mobile);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Inner handler that counts down on the back-home button; each message carries the remaining
     * milliseconds.
     */
    public class CountDownHandler extends Handler {
        public final WeakReference<CellMealsSuccessActivity> weakReference;

        public CountDownHandler(CellMealsSuccessActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CellMealsSuccessActivity activity = weakReference.get();
            int time = (Integer) msg.obj;
            String backHomeStr = activity.getString(R.string.back_home);
            // Shows whole seconds: 19000 displays 19.
            activity.getTextView().setText(String.format(backHomeStr, time / 1000));
            Message newMsg = Message.obtain();
            newMsg.obj = time - 1000;
            // Reschedules while more than one second remains. The message holding 1000 shows 1 and
            // then opens MainActivity, so the screen lasts about 19 seconds.
            if (time > 1000) {
                sendMessageDelayed(newMsg, 1000L);
            } else {
                activity.startActivity(new Intent(activity, MainActivity.class));
                activity.finish();
                finish();
            }
        }
    }

    /**
     * Sticky delivery on the main thread means a result posted before registration is still
     * delivered once this activity registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void openCellResult(MessageEvent messageEvent) {
        // Events that arrive while not in the foreground are dropped and are counted nowhere.
        if (!ServiceUtils.isForeground(CellMealsSuccessActivity.this)) return;
        String result = messageEvent.getCommandResult();
        String message = messageEvent.getMessage();
        // handCount counts every reply, success or failure; the progress dialog is hidden once it
        // reaches openDoorCount.
        handCount++;
        LogUtil.d(TAG, "openCellSuccess::result:" + result);
        if (handCount == openDoorCount) {
            runOnUiThread(this::hideDialog);
        }
        if (StringUtils.isNotEmpty(result) && result.equals("openCellSuccess")) {
            LogUtil.d(TAG, "openCellSuccess::openDoorCount:" + openDoorCount + ",count:" + count);
            String orderNumber = "", code = "", user = "";
            if (StringUtils.isNotEmpty(message)) {
                // message must carry the cell number as a decimal string, since Integer.parseInt
                // throws on anything else.
                CellStateModel cellStateModel = GreenDaoHelper.getInstance(getApplicationContext()).getByCellNo(Integer.parseInt(message));
                if (cellStateModel != null) {
                    // The alias is preferred for display; the plain cell number is used when no
                    // alias is stored.
                    String cellAlias = cellStateModel.getCellAlias();
                    if (StringUtils.isEmpty(cellAlias)) {
                        cellNoSb.append(cellStateModel.getCellNo()).append(",");
                    } else {
                        cellNoSb.append(cellAlias).append(",");
                    }
                    // Order, code and user are overwritten by each success, so the final report
                    // uses the values of the last looked-up cell.
                    orderNumber = cellStateModel.getOrderNumber();
                    code = cellStateModel.getCode();
                    user = cellStateModel.getUser();
                }
            }
            // count counts successes only; once it equals openDoorCount, the joined labels are
            // reported as a collection (type 2) and the countdown restarts from 19 seconds.
            count++;
            if (count == openDoorCount) {
                // Math.max keeps substring valid when no label was appended; otherwise it cuts the
                // trailing comma.
                mealsResult(2, cellNoSb.toString().substring(0, Math.max(0, cellNoSb.length() - 1)),
                        code, orderNumber, user);
                if (countDownHandler != null) {
                    countDownHandler.removeCallbacksAndMessages(null);
                }
                countDownHandler = new CountDownHandler(CellMealsSuccessActivity.this);
                Message msg = new Message();
                msg.obj = 19000;
                countDownHandler.sendMessageDelayed(msg, 1000L);
            }
        } else {
            runOnUiThread(() -> {
                // A failed door shows a toast with the event message and hides the dialog.
                ToastUtil.showToast(String.format(getString(R.string.open_cell_fail), message));
                hideDialog();
            });
        }
    }

}
