/*
 * Runs HttpRequest calls against a local PlatformServer that holds one device, D01, with eight
 * cells on its first board, and checks what reaches the listener. Each call gets an
 * OnHttpResponseListenerImpl, or an OnHttpMealsListenerImpl for the hook, wrapping a Recorder. The
 * Recorder's await pumps the main looper until the raw response arrives, then requires that it
 * came exactly once. setUp points the stored serverUrl and deviceName at the server before any
 * request runs, and tearDown stops the server.
 */
package com.landeren.auvandroid.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.landeren.auvandroid.listener.OnHttpMealsListenerImpl;
import com.landeren.auvandroid.listener.OnHttpResponseListenerImpl;
import com.landeren.auvandroid.model.CreateOrderModel;
import com.landeren.auvandroid.model.CreateOrderResultModel;
import com.landeren.auvandroid.model.DeviceInitModel;
import com.landeren.auvandroid.model.ResultModel;
import com.landeren.auvandroid.model.StandardModel;
import com.landeren.auvandroid.model.TakeByCodeModel;
import com.landeren.auvandroid.stub.PlatformServer;
import com.ralnovo.listener.OnHttpResponseListener;
import com.ralnovo.utils.MMKVUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.ServerSocket;

/**
 * The reply envelope through HttpRequest against the platform stand-in: success, business error,
 * unpaid (30007), network failure, and the pre-store hook's reply.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    private PlatformServer server;

    /** Records the callbacks, which must arrive on the main thread. */
    static class Recorder implements OnHttpResponseListener {
        /**
         * Counts onHttpResponse calls; await fails unless the count ends at exactly one, which
         * catches doubled deliveries.
         */
        int responses;
        String raw;
        Exception exception;
        String data;
        String msg;
        /**
         * Stays null until onHttpSuccess or onHttpError sets it, so an assertion on it also proves
         * that one of them ran.
         */
        Boolean success;

        @Override
        public void onHttpSuccess(int requestCode, String resultData, String resultMsg) {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            success = true;
            data = resultData;
            msg = resultMsg;
        }

        @Override
        public void onHttpError(int requestCode, String errorMsg) {
            success = false;
            msg = errorMsg;
        }

        @Override
        public void onHttpResponse(int requestCode, String resultJson, Exception e) {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            responses++;
            raw = resultJson;
            exception = e;
        }

        /**
         * Polls up to 500 times with 10 ms sleeps, about five seconds in all, idling the main
         * looper each round so callbacks posted from the request thread run. The last idle flushes
         * any callbacks queued right after the response.
         */
        Recorder await() throws InterruptedException {
            for (int i = 0; i < 500 && responses == 0; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, responses);
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        MMKVUtils.initialize(RuntimeEnvironment.getApplication());
        // After initialize, the static instance is nulled by reflection so that getInstance does
        // not return one left over from an earlier test.
        Field f = MMKVUtils.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // The server starts on port 0 and returns its address from start, which becomes serverUrl.
        // The 8 matches the cell count asserted after deviceInit.
        server = new PlatformServer(0, 8);
        server.addDevice("D01", "secret");
        MMKVUtils.getInstance().saveString("serverUrl", server.start());
        MMKVUtils.getInstance().saveString("deviceName", "D01");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Recorder wrap(Recorder inner, java.util.function.Consumer<OnHttpResponseListener> call) throws InterruptedException {
        // The Recorder receives callbacks only through the wrapper, so these tests check how the
        // wrapper splits a reply into success or error.
        call.accept(new OnHttpResponseListenerImpl(inner));
        return inner.await();
    }

    private static CreateOrderModel order(String type, String ending) {
        CreateOrderModel model = new CreateOrderModel();
        model.setDeviceId("D01");
        model.setType(type);
        model.setEnding(ending);
        return model;
    }

    private static TakeByCodeModel take(String code) {
        TakeByCodeModel model = new TakeByCodeModel();
        model.setCode(code);
        model.setDeviceId("D01");
        return model;
    }

    @Test
    public void successBusinessErrorAndUnpaid() throws Exception {
        // A wrong secret is a business error: success is false and the message is the server's
        // error text.
        Recorder r = wrap(new Recorder(), l -> HttpRequest.deviceInit(0, "D01", "wrong", l));
        assertEquals(false, r.success);
        assertEquals("设备不存在或密钥错误", r.msg);

        r = wrap(new Recorder(), l -> HttpRequest.deviceInit(0, "D01", "secret", l));
        assertEquals(true, r.success);
        DeviceInitModel init = JSON.parseObject(r.data, DeviceInitModel.class);
        assertEquals(8, init.getStruct().get(0).getCellList().size());
        assertEquals("D01", init.getCIA().getDeviceName());

        // big cell (type 2) stored under the entered code, then taken: the cell comes back
        r = wrap(new Recorder(), l -> HttpRequest.createOrder(0, order("2", "4321"), l));
        CreateOrderResultModel created = JSON.parseObject(r.data, CreateOrderResultModel.class);
        // The order reply carries the entered code 4321 as a number and the cell number as text; a
        // type "2" order lands in cell 2.
        assertEquals(4321, created.getCode());
        assertEquals("2", created.getCellNo());
        r = wrap(new Recorder(), l -> HttpRequest.takeByCode(0, take("4321"), l));
        assertEquals(true, r.success);
        assertEquals("2", JSON.parseObject(r.data, TakeByCodeModel.class).getCellId());
        // The first take uses up the code, so taking again fails with the server's not-found
        // message.
        r = wrap(new Recorder(), l -> HttpRequest.takeByCode(0, take("4321"), l));
        assertEquals(false, r.success);
        assertEquals("取餐码不存在", r.msg);

        // unpaid order: 30007 is an error, the raw reply carries the amount
        wrap(new Recorder(), l -> HttpRequest.createOrder(0, order("1", "5555"), l));
        server.setUnpaid("D01", "5555", "3.50");
        r = wrap(new Recorder(), l -> HttpRequest.takeByCode(0, take("5555"), l));
        assertEquals(false, r.success);
        // The raw JSON still reaches onHttpResponse even though the wrapper reported an error. The
        // caller can therefore read result code 30007 and the amount in resultData.
        ResultModel result = JSON.parseObject(r.raw, ResultModel.class);
        assertEquals(30007, result.getResultCode());
        assertEquals("3.50", result.getResultData());
    }

    @Test
    public void networkFailureIsOneErrorWithTheException() throws Exception {
        int port;
        // Binding to port 0 and then closing the socket leaves a free port with no listener, so
        // the request fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        MMKVUtils.getInstance().saveString("serverUrl", "http://127.0.0.1:" + port + "/");
        Recorder r = wrap(new Recorder(), l -> HttpRequest.getDeviceInfo(0, l));
        assertNotNull(r.exception);
        assertNull(r.raw);
        assertEquals(false, r.success);
        // A failed connection gives one response carrying the exception and no body, and the error
        // message is the exception's toString.
        assertEquals(r.exception.toString(), r.msg);
    }

    @Test
    public void preStoreHookPassesOnlyASignedCode() throws Exception {
        // serverUrl ends with a slash, so appending the path gives the hook address.
        String hook = MMKVUtils.getInstance().getString("serverUrl", "") + "hook/verify";
        StandardModel model = new StandardModel();
        model.setAction("Save");
        model.setCode("777");
        model.setDevice("D01");
        // The sign is computed over the model's toString with an empty key, and the server accepts
        // the request only when the sign matches.
        model.setSign(ServiceUtils.createSign(model.toString(), ""));
        Recorder r = new Recorder();
        HttpRequest.verifyData(hook, model, 0, new OnHttpMealsListenerImpl(r));
        assertEquals(true, r.await().success);

        // A sign of "0" fails the check, and the listener passes on the server's rejection
        // message.
        model.setSign("0");
        r = new Recorder();
        HttpRequest.verifyData(hook, model, 0, new OnHttpMealsListenerImpl(r));
        assertEquals(false, r.await().success);
        assertEquals("验证未通过", r.msg);

        // With the server stopped, verifyData still reports one failed response, but its message
        // is null.
        server.stop();
        r = new Recorder();
        HttpRequest.verifyData(hook, model, 0, new OnHttpMealsListenerImpl(r));
        assertEquals(false, r.await().success);
        assertNull(r.msg);
    }
}
