/*
 * Tests the payment QR screen against a local pay server whose URL is saved as payHost before each
 * test. setUp puts a WXPayUtil subclass into the class's private static instance field; it records
 * each ordered trade number and fee and each queried order number, then calls the real code.
 * tearDown writes null back into the field and stops the server. One test follows the countdown
 * until the screen finishes; the other points payHost at a path that gives no code_url.
 */
package com.landeren.auvandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeren.auvandroid.AppTestSupport;
import com.landeren.auvandroid.R;
import com.landeren.auvandroid.stub.WxPayServer;
import com.landeren.auvandroid.utils.WXPayUtil;
import com.ralnovo.utils.MMKVUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** J22: the WeChat Pay QR screen started with its extras, against the pay stand-in (orders stay NOTPAY). */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * Server whose start() returns the base URL saved as payHost.
     */
    private final WxPayServer server = new WxPayServer(0);
    /** out_trade_no of each unified order and of each status query. */
    private final List<String> ordered = new ArrayList<>();
    private final List<String> queried = new ArrayList<>();
    /** total_fee of each unified order. */
    private final List<String> fees = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        MMKVUtils.getInstance().saveString("payHost", server.start());
        setPayUtil(new WXPayUtil() {
            @Override
            public String getWxPayQrCodeParams(String fee, String ip, String orderNum, String outTradeNo, String nonce) {
                ordered.add(outTradeNo);
                fees.add(fee);
                return super.getWxPayQrCodeParams(fee, ip, orderNum, outTradeNo, nonce);
            }

            @Override
            public String queryWxPayPamars(String orderNo, String nonce) {
                queried.add(orderNo);
                return super.queryWxPayPamars(orderNo, nonce);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        setPayUtil(null);
        server.stop();
    }

    /**
     * Writes the private static singleton field by reflection, so code that reads it gets the
     * recording subclass until tearDown resets it.
     */
    private static void setPayUtil(WXPayUtil util) throws ReflectiveOperationException {
        Field f = WXPayUtil.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, util);
    }

    @Test
    public void showsTheQrPollsItsOwnOrderAndClosesWhenTheCountdownEnds() {
        ActivityController<PayActivity> controller = Robolectric.buildActivity(PayActivity.class,
                new Intent().putExtra(PayActivity.AMOUNT, "3.50").putExtra(PayActivity.ORDER_NUM, "O1")).setup();
        PayActivity activity = controller.get();
        TextView cancel = activity.findViewById(R.id.cancle_order_textview);
        // The cancel label starts with a 60-second countdown.
        assertEquals("取消支付(60s)", cancel.getText().toString());
        AppTestSupport.waitFor(() -> queried.size() >= 3); // NOTPAY: the query is repeated
        // A drawable on the image view means the QR code was built from the order reply.
        assertNotNull(((ImageView) activity.findViewById(R.id.qrcode_imageview)).getDrawable());
        assertEquals("3.50", ((TextView) activity.findViewById(R.id.price_textview)).getText().toString());
        // The amount 3.50 is sent as 350, in hundredths: 3.50 × 100 = 350.
        assertEquals("350", fees.get(0));
        // The trade number ends in _O1, so it carries the order number passed in the extras.
        assertTrue(ordered.get(0).endsWith("_O1"));
        // The first status query asks about the trade number just ordered, not another one.
        assertEquals(ordered.get(0), queried.get(0));
        assertFalse(activity.isFinishing());

        // Fifty-nine one-second steps of main-looper time bring the 60-second countdown to its
        // end, after which the screen finishes itself.
        for (int s = 0; s < 59; s++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertTrue(activity.isFinishing());
        // Destroying the activity ends its lifecycle before tearDown stops the server.
        controller.destroy();
    }

    /** A reply without a code_url (here the server's 404 page) is told as a QR error. */
    @Test
    public void aReplyWithoutACodeUrlIsToldAsAnError() {
        // Appending /none sends the order request to a path the server answers with its 404 page.
        MMKVUtils.getInstance().saveString("payHost", MMKVUtils.getInstance().getString("payHost", "") + "/none");
        PayActivity activity = Robolectric.buildActivity(PayActivity.class,
                new Intent().putExtra(PayActivity.AMOUNT, "3.50").putExtra(PayActivity.ORDER_NUM, "O1")).setup().get();
        AppTestSupport.waitFor(() -> activity.getString(R.string.pay_qr_code_wrong).equals(ShadowToast.getTextOfLatestToast()));
        // No status query is made when no QR code could be made from the reply.
        assertTrue(queried.isEmpty());
    }
}
