/*
 * A kiosk screen where a user types a numeric code, or a phone number, on on-screen keys to store
 * a meal in a locker cell or to take one out. onCreate and onNewIntent reset the screen through
 * initData, and onStart starts a countdown that closes the screen when it runs out. The confirm
 * key runs handMeals, which picks a local, cloud, third-party or verified path from saved
 * settings. On the local take path, localTakeMeals opens doors and openCellResult counts the
 * EventBus results through the shared counters, then moves to the success screen once every
 * requested door has opened.
 */
package com.landeren.auvandroid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landeren.auvandroid.R;
import com.landeren.auvandroid.event.MessageEvent;
import com.landeren.auvandroid.listener.OnHttpMealsListenerImpl;
import com.ralnovo.listener.OnHttpResponseListener;
import com.landeren.auvandroid.listener.OnHttpResponseListenerImpl;
import com.landeren.auvandroid.model.CellStateModel;
import com.landeren.auvandroid.model.ResultModel;
import com.landeren.auvandroid.model.StandardModel;
import com.landeren.auvandroid.model.TakeApiModel;
import com.landeren.auvandroid.model.TakeByCodeModel;
import com.landeren.auvandroid.utils.DisplayUtil;
import com.landeren.auvandroid.utils.GreenDaoHelper;
import com.landeren.auvandroid.utils.HttpRequest;
import com.landeren.auvandroid.utils.JSON;
import com.landeren.auvandroid.utils.LogUtil;
import com.landeren.auvandroid.utils.ServiceUtils;
import com.landeren.auvandroid.utils.StringUtils;
import com.landeren.auvandroid.utils.ToastUtil;
import com.landeren.auvandroid.utils.UIUtils;
import com.ralnovo.utils.AUVLogUtil;
import com.ralnovo.utils.MMKVUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Handles the clicks of every key and of the back area itself, and receives cell-open results as
 * an EventBus subscriber.
 */
public class HandMealsActivity extends BaseActivity implements View.OnClickListener{
    private RelativeLayout backLayout;
    private Button key0,key1,key2,key3,key4,key5,key6,key7,key8,key9,keyDel,keyConfirm;
    private EditText codeEditText;
    private TextView titleTextView;
    /**
     * Number of doors requested by the current local take. Set before any door is opened so that
     * count and handCount are compared against the right total.
     */
    private int openDoorCount = 0;
    /**
     * Counts only successful opens. The success screen starts when it equals openDoorCount.
     */
    private int count = 0;
    private TextView timeTextView;
    /**
     * Cell aliases of the opened doors, each followed by a comma. The trailing comma is cut off
     * when the text is passed on.
     */
    private StringBuffer cellNoSb = new StringBuffer();
    /**
     * Order number forwarded to the success screen. When several cells share one code, it holds
     * the order number of the last cell opened in the loop.
     */
    private String orderNum;
    /**
     * Counts every open result, failed or not, so the progress dialog closes once all requested
     * doors have answered.
     */
    private int handCount = 0;
    //操作类型：1=存餐，2＝取餐
    private int mealsType;
    /**
     * True only when storing and the "saveMeals" setting is 2. It switches validation to a phone
     * number check and makes localSavelMeals create a separate pickup code.
     */
    private boolean isMobileMeals = false;
    private CountDownHandler countDownHandler;

    /**
     * initView must run before initData, because initData writes the title, hint and filters into
     * the views it looks up. The EventBus registration here is undone in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_meals);
        EventBus.getDefault().register(this);
        initView();
        initData(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance gets a fresh mode and reset counters from the new intent. The text
        // already typed in the field is not cleared here.
        initData(intent);
    }

    /**
     * Resets the per-attempt counters and reads the mode from the "handMeals" extra, which
     * defaults to 1 (store). Every branch limits input to 11 characters; only the title and hint
     * differ. For example, store with "saveMeals" 2 shows the phone hint and sets isMobileMeals.
     */
    private void initData(Intent intent){
        count = 0;
        handCount = 0;
        openDoorCount = 0;
        cellNoSb.delete(0,cellNoSb.length());
        mealsType =  intent.getIntExtra("handMeals", 1);
        isMobileMeals = false;
        if(mealsType == 1){
            int saveMealsType = sharedPreferenceHelper.getInt("saveMeals",1);
            titleTextView.setText(R.string.open_cell_meals);
            if(saveMealsType == 2) {
                isMobileMeals = true;
                codeEditText.setHint(R.string.please_input_meals_mobile);
                codeEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
            }else{
                codeEditText.setHint(R.string.please_input_meals_code);
                codeEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
            }
        }else{
            codeEditText.setHint(R.string.please_input_take_meals_code);
            codeEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
            titleTextView.setText(R.string.open_cell_take_meals);
        }

        // When the stored language setting is 3, the code field's text is shrunk to 7sp, converted
        // to pixels for this screen's density.
        if(MMKVUtils.getInstance().getInt("language",0) == 3){
            codeEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.sp2px(HandMealsActivity.this,7));
        }
        initHardWare();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new handler is made on each start because onStop clears and drops the old one, so
        // returning to the screen restarts the countdown.
        countDownHandler = new CountDownHandler(HandMealsActivity.this);
        Message message = new Message();
        // The remaining time in milliseconds. With 19000 the label shows 19 after one second,
        // counts down once per second and reaches 0 at about twenty seconds, when the screen
        // finishes.
        message.obj = 19000;
        countDownHandler.sendMessageDelayed(message,1000);
    }

    private void testData(){
        CellStateModel cellStateModel = GreenDaoHelper.getInstance(getApplicationContext()).getByCellNo(1);
        cellStateModel.setCode("1111");
        cellStateModel.setOrderNumber("202002021314123456789");
        GreenDaoHelper.getInstance(getApplicationContext()).updateCellState(cellStateModel);

        CellStateModel cellStateModel1 = GreenDaoHelper.getInstance(getApplicationContext()).getByCellNo(2);
        cellStateModel1.setCode("1111");
        cellStateModel1.setOrderNumber("202002021314123456789");
        GreenDaoHelper.getInstance(getApplicationContext()).updateCellState(cellStateModel1);
    }

    /**
     * Looks up the views and routes every key and the back area to onClick.
     */
    private void initView() {
        backLayout = (RelativeLayout) findViewById(R.id.image_back_layout);
        titleTextView = (TextView) findViewById(R.id.title_textview);
        timeTextView = (TextView) findViewById(R.id.right_textview);
        codeEditText =  (EditText) findViewById(R.id.code_num_edit);
        // No soft keyboard; input comes from the on-screen keys
        codeEditText.setInputType(InputType.TYPE_NULL);
        key0 = (Button) findViewById(R.id.key_0);
        key1 = (Button) findViewById(R.id.key_1);
        key2 = (Button) findViewById(R.id.key_2);
        key3 = (Button) findViewById(R.id.key_3);
        key4 = (Button) findViewById(R.id.key_4);
        key5 = (Button) findViewById(R.id.key_5);
        key6 = (Button) findViewById(R.id.key_6);
        key7 = (Button) findViewById(R.id.key_7);
        key8 = (Button) findViewById(R.id.key_8);
        key9 = (Button) findViewById(R.id.key_9);
        keyDel = (Button) findViewById(R.id.key_del);
        keyConfirm = (Button) findViewById(R.id.key_confirm);
        UIUtils.setAlphaChange(key0,key1,key2,key3,key4);
        UIUtils.setAlphaChange(key5,key6,key7,key8,key9,keyDel,keyConfirm);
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
        UIUtils.setAlphaChange(backLayout);
        backLayout.setOnClickListener(this);
    }

    /**
     * Appends one digit and moves the cursor to the end. setText passes through the 11-character
     * length filter set in initData, so extra digits beyond the limit are dropped.
     */
    private void setTakeMealsNum(String num) {
        codeEditText.setText(codeEditText.getText().toString() + num);
        codeEditText.setSelection(codeEditText.getText().length());
    }

    private TextView getTimeTextView() {
        return timeTextView;
    }

    /**
     * Static and holding the activity only through a WeakReference, so queued countdown messages
     * do not keep a finished activity alive. Each message carries the remaining milliseconds in
     * obj.
     */
    public static class CountDownHandler extends Handler {
        public final WeakReference<HandMealsActivity> weakReference;
        public CountDownHandler(HandMealsActivity handMealsActivity) {
            weakReference = new WeakReference<>(handMealsActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            HandMealsActivity handMealsActivity = weakReference.get();
            // obj is always an Integer here, because onStart and this method only ever post int
            // values.
            int time = (int) msg.obj;
            handMealsActivity.getTimeTextView().setText(String.valueOf(time/1000));
            Message message = Message.obtain();
            message.obj = time - 1000;
            // At 1000 the label shows 1 and one last message with 0 is queued. At 0 the label
            // shows 0 and the screen finishes.
            if(time >= 1000){
                sendMessageDelayed(message,1000);
            }else{
                handMealsActivity.finish();
            }
        }
    }

    /**
     * Runs on whatever thread posts the event, which is why dialog and toast work is pushed onto
     * the UI thread. Results that arrive while this screen is not in the foreground are ignored.
     * message holds the cell number as decimal text.
     */
    @Subscribe
    public void openCellResult(MessageEvent messageModel){
        if(!ServiceUtils.isForeground(HandMealsActivity.this)){
            return;
        }
        String commandResult = messageModel.getCommandResult();
        String message = messageModel.getMessage();
        // Counted before the success check so that failures also count toward closing the dialog.
        // If no local take is running, openDoorCount is 0 and the incremented counters never match
        // it.
        handCount++;
        if(handCount == openDoorCount) {
            runOnUiThread(() -> hideDialog());
        }
        if (StringUtils.isNotEmpty(commandResult) && commandResult.equals("openCellSuccess")) {
            // Only when taking a meal: if the auto light or auto heat setting is on, that cell's
            // light or heating is switched off and the stored state is set to 0.
            if((hardwareControlService != null)&&(mealsType == 2)){
                boolean autoLightFlag = sharedPreferenceHelper.getBoolean("autoLight",false);
                if(autoLightFlag){
                    AUVLogUtil.e(TAG,"openCellResult::closeLight:"+message);
                    hardwareControlService.closeLight(Integer.parseInt(message));
                    GreenDaoHelper.getInstance(getApplicationContext()).updateCellLightState(Integer.parseInt(message),0);
                }
                boolean autoHeatFlag = sharedPreferenceHelper.getBoolean("autoHeat",false);
                if(autoHeatFlag){
                    AUVLogUtil.e(TAG,"openCellResult::closeHeating:"+message);
                    hardwareControlService.closeHeating(Integer.parseInt(message));
                    GreenDaoHelper.getInstance(getApplicationContext()).updateCellHeatState(Integer.parseInt(message),0);
                }
            }
            if(StringUtils.isNotEmpty(message)){
                CellStateModel cellStateModel = GreenDaoHelper.getInstance(getApplicationContext()).getByCellNo(Integer.parseInt(message));
                if(cellStateModel != null){
                    String cellAlias = cellStateModel.getCellAlias();
                    cellNoSb.append(cellAlias).append(",");
                }
            }
            count++;
            // Once all doors have opened successfully, the success screen gets the joined aliases.
            // For example, "A1,B2," becomes "A1,B2". Math.max keeps the substring valid when no
            // alias was added.
            if (count == openDoorCount) {
                String mealsCode = codeEditText.getText().toString();
                Intent intent = new Intent(getApplicationContext(), CellMealsSuccessActivity.class);
                intent.putExtra("handMeals", 2);
                intent.putExtra("openCellTips", cellNoSb.toString().substring(0, Math.max(0, cellNoSb.length() -1)));
                intent.putExtra("orderNumber", orderNum);
                intent.putExtra("mealsCode", mealsCode);
                startActivity(intent);
                finish();
            }
        } else {
            // On a failed open, the toast names the cell by its alias when the database knows the
            // cell, and by the raw cell number otherwise.
            runOnUiThread(() -> {
                String showMessage = getString(R.string.open_cell_fail);
                CellStateModel cellStateModel = GreenDaoHelper.getInstance(getApplicationContext()).getByCellNo(Integer.parseInt(message));
                ToastUtil.showToast(String.format(showMessage,cellStateModel != null ? cellStateModel.getCellAlias() : message));
                hideDialog();
            });
        }
    }

    @Override
    protected void onStop() {
        // Puts the time label back to its resting text and cancels pending ticks, so the screen
        // does not finish itself while it is not visible.
        if(timeTextView != null) {
            timeTextView.setText(R.string.thirty);
        }
        if(countDownHandler != null){
            countDownHandler.removeCallbacksAndMessages(null);
            countDownHandler = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pending countdown messages are removed again in case onStop did not run first.
        EventBus.getDefault().unregister(this);
        if(countDownHandler != null) {
            countDownHandler.removeCallbacksAndMessages(null);
            countDownHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Back returns to the main screen. dispatchKeyEvent consumes hardware keys, so this
            // area and the countdown are the ways out.
            case R.id.image_back_layout:
                startActivity(new Intent(getApplicationContext(),MainActivity.class));
                finish();
                break;
            case R.id.key_0:
                // Digits come from string resources rather than literals, so the field receives
                // the text those resources define.
                setTakeMealsNum(getString(R.string.zero));
                break;
            case R.id.key_1:
                setTakeMealsNum(getString(R.string.one));
                break;
            case R.id.key_2:
                setTakeMealsNum(getString(R.string.two));
                break;
            case R.id.key_3:
                setTakeMealsNum(getString(R.string.three));
                break;
            case R.id.key_4:
                setTakeMealsNum(getString(R.string.four));
                break;
            case R.id.key_5:
                setTakeMealsNum(getString(R.string.five));
                break;
            case R.id.key_6:
                setTakeMealsNum(getString(R.string.six));
                break;
            case R.id.key_7:
                setTakeMealsNum(getString(R.string.seven));
                break;
            case R.id.key_8:
                setTakeMealsNum(getString(R.string.eight));
                break;
            case R.id.key_9:
                setTakeMealsNum(getString(R.string.nine));
                break;
            case R.id.key_del:
                String takeMeals = codeEditText.getText().toString();
                if(TextUtils.isEmpty(takeMeals)){
                    return;
                }
                // Removes only the last character. An empty field is left alone by the early
                // return above.
                takeMeals = takeMeals.substring(0,takeMeals.length() -1);
                codeEditText.setText(takeMeals);
                codeEditText.setSelection(codeEditText.getText().length());
                break;
            case R.id.key_confirm:
                handMeals();
                break;
            default:
                    break;
        }
    }

    /**
     * First validates the input. Empty input shows the hint as a toast. A phone number must pass
     * isPhoneNumber. A code needs at least 4 characters, so "123" is rejected and "1234" accepted.
     * Then it routes by "saveMode" (read from MMKV, default 1 = local) and by the store/take mode.
     */
    private void handMeals(){
        String meals = codeEditText.getText().toString();
        if(TextUtils.isEmpty(meals)){
            ToastUtil.showToast(codeEditText.getHint().toString());
            return;
        }
        if(isMobileMeals){
            if(!ServiceUtils.isPhoneNumber(meals)){
                ToastUtil.showToast(getString(R.string.mobile_wrong));
                return;
            }
        }else{
            if(meals.length() < 4){
                ToastUtil.showToast(codeEditText.getHint().toString());
                return;
            }
        }
        int mode = MMKVUtils.getInstance().getInt("saveMode",1);
        if(mealsType == 1){
            // In a non-local store mode, the flow goes straight to the cloud flow without checking
            // the hardware service.
            if(mode != 1){
                cloudSaveMeals();
                return;
            }
            if(hardwareControlService == null){
                ToastUtil.showToast(getString(R.string.no_connect_hardware));
                return;
            }
            if(!hardwareControlService.isStart()){
                ToastUtil.showToast(getString(R.string.no_connect_hardware));
                return;
            }
            // Front verification runs only for code input and only when an address is configured.
            // Phone input always goes straight to localSavelMeals.
            String frontVerifyAddress = sharedPreferenceHelper.getString("frontVerifyAddress","");
            if(StringUtils.isNotEmpty(frontVerifyAddress) && !isMobileMeals){
                StandardModel standardModel = new StandardModel();
                standardModel.setAction("Save");
                standardModel.setCode(meals);
                standardModel.setDevice(sharedPreferenceHelper.getString("deviceName",""));
                // The signature is made from the model's string form after action, code and device
                // are set, so the sign is computed over those three values.
                standardModel.setSign(ServiceUtils.createSign(standardModel.toString(),""));
                verifyMeals(frontVerifyAddress,standardModel);
            }else{
                localSavelMeals();
            }
        }else{
            // Local take needs a connected, started hardware service because it opens doors
            // directly. The other take paths are decided by "takeMealsMode", where 1 means cloud.
            if(mode == 1){
                if(hardwareControlService == null){
                    ToastUtil.showToast(getString(R.string.no_connect_hardware));
                    return;
                }
                if(!hardwareControlService.isStart()){
                    ToastUtil.showToast(getString(R.string.no_connect_hardware));
                    return;
                }
                localTakeMeals();
            }else{
                int takeMealsMode = sharedPreferenceHelper.getInt("takeMealsMode",1);
                if(takeMealsMode == 1){
                    cloudTakeMeals();
                }else{
                    //第三方取餐
                    apiTakeMeals();
                }
            }
        }
    }

    /**
     * Asks a third-party service which cell matches the code. On success, the returned cell id
     * becomes the success-screen tip. No order number or meals code is passed, unlike the local
     * path.
     */
    private void apiTakeMeals(){
        showDialog();
        HttpRequest.apiTakeByCode(0,codeEditText.getText().toString(),new OnHttpResponseListenerImpl(new OnHttpResponseListener() {
            @Override
            public void onHttpResponse(int requestCode, String resultJson, Exception exception) {
                // hideDialog is called from each callback, so the dialog is dismissed whichever of
                // them the wrapper invokes.
                hideDialog();
            }

            @Override
            public void onHttpSuccess(int requestCode, String resultData, String resultMsg) {
                LogUtil.d(TAG,"apiTakeMeals::onHttpSuccess::resultData:"+resultData);
                hideDialog();
                if(StringUtils.isNotEmpty(resultData)){
                    TakeApiModel deliverOrderModel = JSON.parseObject(resultData,TakeApiModel.class);
                    if(deliverOrderModel != null){
                        Intent intent = new Intent(getApplicationContext(),CellMealsSuccessActivity.class);
                        intent.putExtra("handMeals", 2);
                        intent.putExtra("openCellTips", deliverOrderModel.getCellId());
                        startActivity(intent);
                        finish();
                    }
                }
            }

            @Override
            public void onHttpError(int requestCode, String resultMsg) {
                hideDialog();
                LogUtil.d(TAG,"apiTakeMeals::onHttpError::requestCode:"+requestCode+",resultMsg:"+resultMsg);
                // A failure with an empty message is only logged, with no toast.
                if(StringUtils.isNotEmpty(resultMsg)){
                    ToastUtil.showToast(resultMsg);
                }
            }
        }));
    }

    /**
     * Sends the code and the MMKV device name to the cloud take service. On success, the returned
     * cell id is shown on the success screen.
     */
    private void cloudTakeMeals(){
        showDialog();
        String meals = codeEditText.getText().toString();
        String deviceName = MMKVUtils.getInstance().getString("deviceName","");
        TakeByCodeModel takeByCodeModel = new TakeByCodeModel();
        takeByCodeModel.setCode(meals);
        takeByCodeModel.setDeviceId(deviceName);
        HttpRequest.takeByCode(0,takeByCodeModel,new OnHttpResponseListenerImpl(new OnHttpResponseListener() {
            @Override
            public void onHttpResponse(int requestCode, String resultJson, Exception exception) {
                hideDialog();
                // The raw response is parsed here as well. A result code of 30007 sends the user
                // to CloudMealsActivity with resultData passed under "money", and this screen
                // closes.
                ResultModel resultModel = JSON.parseObject(resultJson,ResultModel.class);
                if(resultModel != null && resultModel.getResultCode() == 30007){
                    Intent intent = new Intent(getApplicationContext(),CloudMealsActivity.class);
                    intent.putExtra("handMeals", 2);
                    intent.putExtra("money", resultModel.getResultData());
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onHttpSuccess(int requestCode, String resultData, String resultMsg) {
                LogUtil.d(TAG,"takeByCode::onHttpSuccess::resultData:"+resultData);
                hideDialog();
                if(StringUtils.isNotEmpty(resultData)){
                    TakeByCodeModel deliverOrderModel = JSON.parseObject(resultData,TakeByCodeModel.class);
                    if(deliverOrderModel != null){
                        Intent intent = new Intent(getApplicationContext(),CellMealsSuccessActivity.class);
                        intent.putExtra("handMeals", 2);
                        intent.putExtra("openCellTips", deliverOrderModel.getCellId());
                        startActivity(intent);
                        finish();
                    }
                }
            }

            @Override
            public void onHttpError(int requestCode, String resultMsg) {
                hideDialog();
                LogUtil.d(TAG,"takeByCode::onHttpError::requestCode:"+requestCode+",resultMsg:"+resultMsg);
                ToastUtil.showToast(resultMsg);
            }
        }));
    }

    /**
     * The cloud store path checks nothing locally. It hands the typed code and a fresh order
     * number from ServiceUtils to MealsActivity.
     */
    private void cloudSaveMeals(){
        String takeMealsCode = codeEditText.getText().toString();
        final Intent intent = new Intent(getApplicationContext(),MealsActivity.class);
        intent.putExtra("mealsCode",takeMealsCode);
        intent.putExtra("orderNumber", ServiceUtils.getOrderNumber());
        startActivity(intent);
        finish();
    }

    /**
     * Opens every cell stored under the code, since one code may cover several cells. Counters and
     * aliases are reset and openDoorCount is set before the first openDoor, so openCellResult
     * counts results against this batch.
     */
    private void localTakeMeals(){
        String takeMealsCode = codeEditText.getText().toString();
        List<CellStateModel> cellStateModels = GreenDaoHelper.getInstance(getApplicationContext()).getListByCode(takeMealsCode);
        if((cellStateModels != null)&&(cellStateModels.size() > 0)){
            count = 0;
            handCount = 0;
            cellNoSb.delete(0,cellNoSb.length());
            openDoorCount = cellStateModels.size();
            // Shown before the doors are opened. openCellResult hides it once handCount reaches
            // openDoorCount, or on a failure.
            showDialog();
            for(CellStateModel stateModel : cellStateModels){
                LogUtil.d(TAG,"takeMeals::openDoor:"+stateModel.getCellNo());
                orderNum = stateModel.getOrderNumber();
                hardwareControlService.openDoor(stateModel.getCellNo());
            }
        }else{
            ToastUtil.showToast(getString(R.string.no_found_order));
        }
    }

    /**
     * Refuses to store when no cell is free, or when the typed text is already stored as some
     * cell's code. For phone input, that check is against the phone number itself.
     */
    private void localSavelMeals(){
        List<CellStateModel> noUseCell = GreenDaoHelper.getInstance(getApplicationContext()).getNoUseCell();
        if(ServiceUtils.isEmpty(noUseCell)){
            ToastUtil.showToast(getString(R.string.no_use_cell));
            return;
        }
        String takeMealsCode = codeEditText.getText().toString();
        List<CellStateModel> cellStateModels = GreenDaoHelper.getInstance(getApplicationContext()).getListByCode(takeMealsCode);
        if(ServiceUtils.isNotEmpty(cellStateModels)){
            ToastUtil.showToast(getString(R.string.code_is_already_exist));
            return;
        }
        String customCode = takeMealsCode;
        //手机号保存，创建一个四位数的取餐码
        if(isMobileMeals){
            // With "takeMealsCodeType" 2, the pickup code is the phone's last four digits, so
            // 13812345678 gives 5678. Otherwise a random four-digit code from getFourCode is used.
            int mealsMobileCodeType = sharedPreferenceHelper.getInt("takeMealsCodeType",1);
            if(mealsMobileCodeType == 2){
                customCode = takeMealsCode.substring(takeMealsCode.length() - 4);
            }else {
                customCode = ServiceUtils.getFourCode();
            }
            // If the chosen code is already held by a cell, random four-digit codes are drawn
            // until one is unused.
            cellStateModels = GreenDaoHelper.getInstance(getApplicationContext()).getListByCode(customCode);
            if(ServiceUtils.isNotEmpty(cellStateModels)){
                customCode = ServiceUtils.getFourCode();
                cellStateModels = GreenDaoHelper.getInstance(getApplicationContext()).getListByCode(customCode);
                // Regenerate until the code is not used by any cell
                while (ServiceUtils.isNotEmpty(cellStateModels)){
                    customCode = ServiceUtils.getFourCode();
                    cellStateModels = GreenDaoHelper.getInstance(getApplicationContext()).getListByCode(customCode);
                }
            }
        }
        LogUtil.d(TAG,"localSavelMeals::customCode:"+customCode);
        final Intent intent = new Intent(getApplicationContext(),MealsActivity.class);
        // For phone input, MealsActivity gets the phone under "mealsMobile" and the generated
        // pickup code under "mealsCode". Otherwise the typed code is the pickup code.
        if(isMobileMeals){
            intent.putExtra("mealsMobile",takeMealsCode);
            intent.putExtra("mealsCode",customCode);
        }else{
            intent.putExtra("mealsCode",takeMealsCode);
        }
        intent.putExtra("orderNumber",ServiceUtils.getOrderNumber());
        startActivity(intent);
        finish();
    }

    /**
     * Posts the signed model to the configured verify address. Only a successful reply continues
     * to localSavelMeals, which then runs its own free-cell and duplicate-code checks.
     */
    private void verifyMeals(String verifyAddress,StandardModel standardModel){
        showDialog();
        LogUtil.d(TAG,"initData::onHttpResponse::verifyAddress:"+verifyAddress);
        HttpRequest.verifyData(verifyAddress,standardModel, 0,new OnHttpMealsListenerImpl(new OnHttpResponseListener() {
            @Override
            public void onHttpResponse(int requestCode, String resultJson, Exception exception) {
                // This callback only logs. The dialog is hidden by the success and error
                // callbacks.
                LogUtil.d(TAG,"verifyMeals::onHttpResponse::resultJson:"+resultJson);
            }

            @Override
            public void onHttpSuccess(int requestCode, String resultData, String resultMsg) {
                LogUtil.d(TAG,"verifyMeals::onHttpSuccess::resultMsg:"+resultMsg);
                hideDialog();
                localSavelMeals();
            }

            @Override
            public void onHttpError(int requestCode, String resultMsg) {
                LogUtil.d(TAG,"verifyMeals::onHttpError::resultMsg:"+resultMsg);
                hideDialog();
                if(StringUtils.isNotEmpty(resultMsg)){
                    ToastUtil.showToast(resultMsg);
                }else{
                    // If the server returns no message, the generic "not verified" text is shown
                    // instead.
                    ToastUtil.showToast(getString(R.string.no_pass_verify));
                }
            }
        }));
    }

    /**
     * Returning true consumes every key event, including hardware back, so input comes only from
     * the on-screen keys.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return true;
    }
}
