/*
 * Shows a payment QR code for an amount and order number passed in through the launching Intent,
 * and returns the payment's transaction id to the caller once payment is confirmed. initData reads
 * the extras, and showPayQRCode requests a code URL from the pay host, renders it as a QR bitmap
 * and starts refreshPayState. refreshPayState keeps re-querying the order while isRefreshPayState
 * is true; on a SUCCESS state it sets RESULT_OK with the id under WX_ORDER_ID and finishes.
 * Alongside this, CountDownHandler, started in onStart, counts down on the cancel button each
 * second and finishes the activity when time runs out. onStop and onDestroy drop its pending
 * messages, and onDestroy also ends polling.
 */
package com.landeren.auvandroid.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.landeren.auvandroid.R;
import com.ralnovo.listener.OnHttpResponseListener;
import com.landeren.auvandroid.utils.HttpRequest;
import com.landeren.auvandroid.utils.LogUtil;
import com.landeren.auvandroid.utils.QRCodeUtil;
import com.landeren.auvandroid.utils.ServiceUtils;
import com.landeren.auvandroid.utils.StringUtils;
import com.landeren.auvandroid.utils.ToastUtil;
import com.landeren.auvandroid.utils.UIUtils;
import com.landeren.auvandroid.utils.WXPayUtil;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Map;

public class PayActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleTextView;
    /**
     * These are Intent extra keys. AMOUNT and ORDER_NUM are read as strings from the launching
     * Intent, and WX_ORDER_ID carries the transaction id back in the result Intent.
     */
    public static final String AMOUNT = "amount";
    public static final String ORDER_NUM = "orderNum";
    public static final String WX_ORDER_ID = "wxOrderId";

    private TextView timeTextView;
    private TextView cancelPayTextView;
    private ImageView qrCodeImageView;
    private String amount;
    private TextView priceTextView;
    private CountDownHandler countDownHandler;
    private String orderNum;
    private RelativeLayout backLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        initView();
        initData();
    }

    private void initData() {
        amount = getIntent().getStringExtra(AMOUNT);
        orderNum = getIntent().getStringExtra(ORDER_NUM);
        showPayQRCode();
    }


    /**
     * Shared by showPayQRCode, refreshPayState and onDestroy. Polling continues only while this is
     * true; clearing it stops the chain after the request already in flight.
     */
    private boolean isRefreshPayState = false;


    /**
     * 显示微信支付二维码
     */
    private void showPayQRCode() {
        showDialog();
        priceTextView.setText(amount);

        // Prefixing the order number with the current time in milliseconds gives a new trade
        // number on each attempt for the same order; for example, time 1000 and order 42 give
        // 1000_42. The same value is later used to query the order state.
        String outTradeNo = System.currentTimeMillis() + "_" + orderNum;

        String uip = ServiceUtils.getIPAddress(getBaseContext());
        //使用随机数产生的nonceStr
        String nonceStr = WXPayUtil.getInstance(getApplicationContext()).generateNonceStr();
        // The amount string is shifted two decimal places and truncated to a whole number, so
        // 12.34 becomes 1234 and 0.015 becomes 1. The nonce generated above goes into both this
        // request and every state query.
        String params = WXPayUtil.getInstance(getApplicationContext()).getWxPayQrCodeParams(new BigDecimal(amount).movePointRight(2).toBigInteger().toString(), uip, orderNum, outTradeNo, nonceStr);
        // The host comes from the payHost preference, falling back to the public default, and the
        // request path is appended to it.
        HttpRequest.getWxPayQrCode(sharedPreferenceHelper.getString("payHost", "https://api.mch.weixin.qq.com") + "/pay/unifiedorder", params, 0, new OnHttpResponseListener() {
            @Override
            public void onHttpResponse(int requestCode, String resultJson, Exception e) {
                Log.d(TAG, "onHttpResponse::resultJson:" + resultJson);
                hideDialog();
                if (StringUtils.isNotEmpty(resultJson)) {
                    String[] parts = resultJson.split("weixin");
                    String url = parts.length > 1 ? "weixin" + parts[1].split("]]")[0] : "";
                    Log.d(TAG, "onHttpResponse::url:" + url);
                    if (StringUtils.isNotEmpty(url)) {
                        try {
                            //开始轮询支付状态并创建二维码
                            isRefreshPayState = true;
                            // The flag is set before the first query so that the response handler
                            // keeps re-issuing queries. Polling starts before the bitmap is built.
                            refreshPayState(outTradeNo, nonceStr);
                            Bitmap bitmap = QRCodeUtil.createImageViewQRBitmap(getResources(), R.mipmap.ic_launcher, url);
                            qrCodeImageView.setImageBitmap(bitmap);
                        } catch (Exception e1) {
                            ToastUtil.showToast(getString(R.string.pay_qr_code_wrong));
                        }
                    } else {
                        ToastUtil.showToast(getString(R.string.pay_qr_code_wrong));
                    }
                } else {
                    ToastUtil.showToast(getString(R.string.pay_qr_code_wrong));
                }
            }

            @Override
            public void onHttpError(int requestCode, String errorMessage) {

            }

            @Override
            public void onHttpSuccess(int requestCode, String resultJson, String originJson) {

            }
        });
    }

    /**
     * 监听微信支付状态
     */
    private void refreshPayState(String orderNo, String nonceStr) {
        // Whatever a response contains, it immediately triggers the next query while the flag is
        // set, so queries run back to back with no delay. The next query is sent before the
        // current response is parsed.
        String params = WXPayUtil.getInstance(getApplicationContext()).queryWxPayPamars(orderNo, nonceStr);
        HttpRequest.queryWxPayState(sharedPreferenceHelper.getString("payHost", "https://api.mch.weixin.qq.com") + "/pay/orderquery", params, 0, new OnHttpResponseListener() {
            @Override
            public void onHttpResponse(int requestCode, String resultJson, Exception e) {
                if (isRefreshPayState) {
                    refreshPayState(orderNo, nonceStr);
                }
                if (StringUtils.isNotEmpty(resultJson)) {
                    Map<String, String> queryResult = ServiceUtils.xmlToMap(resultJson);
                    // Only an explicit FAIL is rejected, so a missing return_code or result_code
                    // counts as passing. A null map from the XML conversion is skipped.
                    if (queryResult != null && !"FAIL".equals(queryResult.get("return_code"))
                            && !"FAIL".equals(queryResult.get("result_code"))) {
                        String state = queryResult.get("trade_state");
                        String transactionId = queryResult.get("transaction_id");
                        LogUtil.d(TAG, "onHttpResponse::state:" + state + ",transactionId:" + transactionId);
                        // Only SUCCESS ends the flow; any other trade_state leaves polling
                        // running.
                        if ("SUCCESS".equals(state)) {
                            isRefreshPayState = false;
                            Intent intent = new Intent();
                            intent.putExtra(WX_ORDER_ID, transactionId);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                }
            }

            @Override
            public void onHttpError(int requestCode, String errorMessage) {

            }

            @Override
            public void onHttpSuccess(int requestCode, String resultJson, String originJson) {

            }
        });
    }

    private void initView() {
        titleTextView = findViewById(R.id.title_textview);
        timeTextView = findViewById(R.id.right_textview);
        cancelPayTextView = findViewById(R.id.cancle_order_textview);
        qrCodeImageView = findViewById(R.id.qrcode_imageview);
        priceTextView = findViewById(R.id.price_textview);
        backLayout = findViewById(R.id.image_back_layout);

        titleTextView.setText(R.string.pay_rmb);
        timeTextView.setVisibility(View.GONE);
        cancelPayTextView.setVisibility(View.VISIBLE);
        cancelPayTextView.setText(R.string.cancel_pay);

        UIUtils.setAlphaChange(backLayout, cancelPayTextView);
        cancelPayTextView.setOnClickListener(this);
        backLayout.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new handler is created on each start, so coming back to the screen after onStop
        // restarts the countdown from the full 60000 ms.
        countDownHandler = new CountDownHandler(this);
        Message message = Message.obtain();
        message.obj = 60000;
        countDownHandler.sendMessage(message);
    }

    private TextView getTextView() {
        return cancelPayTextView;
    }

    /**
     * Counts down by reposting itself, with each message carrying the remaining milliseconds in
     * obj. The activity is held through a WeakReference so that queued messages do not keep it
     * strongly reachable.
     */
    public static class CountDownHandler extends Handler {
        public final WeakReference<PayActivity> weakReference;

        public CountDownHandler(PayActivity payActivity) {
            weakReference = new WeakReference<>(payActivity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            PayActivity payActivity = weakReference.get();
            int remainTime = (int) msg.obj;
            // Integer division shows whole seconds: 60000 shows 60s, and 1500 would show 1s.
            payActivity.getTextView().setText("取消支付(" + remainTime / 1000 + "s)");

            Message message = Message.obtain();
            message.obj = remainTime - 1000;
            // Starting from 60000, messages show 60s down to 1s, one second apart. The message
            // holding 1000 finishes the activity instead of posting again, about 59 seconds after
            // the start.
            if (remainTime > 1000) {
                sendMessageDelayed(message, 1000);
            } else {
                payActivity.finish();
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (countDownHandler != null) {
            // A null token removes every pending countdown message, so nothing fires while the
            // screen is stopped.
            countDownHandler.removeCallbacksAndMessages(null);
            countDownHandler = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownHandler != null) {
            countDownHandler.removeCallbacksAndMessages(null);
            countDownHandler = null;
        }
        // Stops the polling chain: the next response no longer issues another query.
        isRefreshPayState = false;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancle_order_textview:
                ToastUtil.showToast("取消支付");
                break;
            case R.id.image_back_layout:
                finish();
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes every key event without passing it on, so hardware keys,
        // including back, do nothing here. The screen can only be left through the on-screen back
        // button, a successful payment or the countdown.
        return true;
    }
}
