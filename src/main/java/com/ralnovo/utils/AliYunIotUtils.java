/*
 * Keeps one MQTT session to the IoT platform, publishes cell property reports, and carries out
 * service calls that arrive on a wildcard subscription. Callers set the device triple with init,
 * set the listeners and HardwareService, then call connectAliYun. That call builds a new client
 * and hands it to a background thread that sleeps, connects, subscribes and reports the result on
 * the main thread. The session counter ties each client, callback and retry thread to one connect
 * call: disConnect bumps it, so any older thread or lost-connection callback sees a mismatch and
 * stops. Service messages are dispatched to HardwareService per cell and answered on the reply
 * topic, and publishing is skipped while not connected.
 */
package com.ralnovo.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnovo.hardware.HardwareService;
import com.ralnovo.listener.LinkKitConnectListener;
import com.ralnovo.model.AliParamsModel;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 物联网平台（阿里云 IoT，Alink JSON）MQTT 连接，单例。
 * <p>
 * 连接：MMKV {@code iotHost}（host 或 host:port，默认 {@code <productKey>.iot-as-mqtt.cn-shanghai.aliyuncs.com}，端口 1883），
 * 按阿里云 MQTT 规则用设备三元组登录：clientId {@code deviceName|securemode=3,signmethod=hmacsha1|}，
 * username {@code deviceName&productKey}，password = HmacSHA1(deviceSecret, "clientId"+dn+"deviceName"+dn+"productKey"+pk) 十六进制。
 * <p>
 * 属性上报（HardwareService.syncResult / sendCellStatus）：{@code /sys/<pk>/<dn>/thing/event/property/post}，
 * {@code {id, version:"1.0", params:{"1_door":1, ...}, method:"thing.event.property.post"}}，
 * 属性名为格口号 + "_door" / "_light" / "_warm" / "_disinfect"，值 1 开 0 关。
 * <p>
 * 服务调用：{@code /sys/<pk>/<dn>/thing/service/<identifier>}，{@code {id, params:{commandList:"1,2"}}}（格口号，逗号分隔），
 * 回复 {@code <topic>_reply}：{@code {id, code:200 成功 / 500 失败, data}}。identifier：
 * openDoor；openLight / closeLight；openHeating / closeHeating；openDisinfect / closeDisinfect；
 * lockState（data 为 {"1_door":1 开 / 0 关}）；syncCellInfo（无 commandList，调用 OnSyncCellInfoListener）。
 */
public class AliYunIotUtils {

    private static final String TAG = AliYunIotUtils.class.getSimpleName();
    /**
     * Created lazily under the class lock, so concurrent first calls still share one instance; the
     * Context argument is not stored.
     */
    private static AliYunIotUtils instance;

    /**
     * Every listener callback is posted here so it runs on the main thread, whichever thread
     * produced the result.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    /**
     * Property report ids count up from 1 over the life of the singleton, so the first report
     * carries id "1" and the next "2".
     */
    private final AtomicInteger messageId = new AtomicInteger();
    /**
     * Set by init; they form the username, the signed text, the client id, the default host and
     * every topic, so init must come before connectAliYun.
     */
    private String deviceName;
    private String productKey;
    private String deviceSecret;
    /** 断线重连间隔（秒） */
    private int reconnectionDelay = 10;
    /** 每次连接或断开加一，旧的连接线程随之结束 */
    private volatile int session;
    /**
     * Volatile because the retry thread, the MQTT callback thread and publishing callers all read
     * it; readers copy it to a local first, since disConnect may null it in between.
     */
    private volatile MqttAsyncClient client;
    private LinkKitConnectListener linkKitConnectListener;
    private IotConnectListener iotConnectListener;
    private OnSyncCellInfoListener onSyncCellInfoListener;
    private HardwareService hardwareService;

    public static synchronized AliYunIotUtils getInstance(Context context) {
        if (instance == null) {
            instance = new AliYunIotUtils();
        }
        return instance;
    }

    public void init(Context context, String deviceName, String productKey, String deviceSecret) {
        this.deviceName = deviceName;
        this.productKey = productKey;
        this.deviceSecret = deviceSecret;
    }

    public boolean isConnected() {
        MqttAsyncClient c = client;
        return c != null && c.isConnected();
    }

    public void setReconnectionDelay(int seconds) {
        reconnectionDelay = seconds;
    }

    /**
     * 连接直到成功（每 reconnectionDelay 秒重试），断线后重连
     */
    public void connectAliYun() {
        // Unlimited attempts, the first made at once and then one every reconnectionDelay seconds,
        // with reconnect after any drop.
        connectAliYun(0, reconnectionDelay, true);
    }

    /**
     * @param retryTimes    最多连接次数，0 不限；用完后回调失败
     * @param retryDelay    两次连接间隔（秒）
     * @param autoReconnect 断线后是否每 reconnectionDelay 秒重连
     */
    public synchronized void connectAliYun(int retryTimes, int retryDelay, boolean autoReconnect) {
        // Tearing down first bumps session, so earlier retry threads and the old client's
        // callbacks stop acting, and current belongs to this call alone.
        disConnect();
        final int current = session;
        // The stored MMKV value takes precedence over the regional default built from productKey.
        String host = MMKVUtils.getInstance().getString("iotHost", productKey + ".iot-as-mqtt.cn-shanghai.aliyuncs.com");
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(deviceName + "&" + productKey);
        options.setKeepAliveInterval(60);
        try {
            // The signed text uses the bare deviceName as clientId, not the securemode-suffixed id
            // given to the client. If signing throws, for example with no deviceSecret set, the
            // catch reports failure with code -1 and no thread is started.
            options.setPassword(sign("clientId" + deviceName + "deviceName" + deviceName + "productKey" + productKey).toCharArray());
            final MqttAsyncClient c = new MqttAsyncClient("tcp://" + (host.contains(":") ? host : host + ":1883"),
                    deviceName + "|securemode=3,signmethod=hmacsha1|", new MemoryPersistence());
            c.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    AUVLogUtil.e(TAG, "connectionLost: " + cause);
                    // A drop from a client that a later connect or disConnect has replaced is
                    // ignored, so it neither reports nor starts a second loop.
                    if (current != session) {
                        return;
                    }
                    notifyResult(false, MqttException.REASON_CODE_CONNECTION_LOST, String.valueOf(cause));
                    if (autoReconnect) {
                        // Reuses the same client and options with unlimited attempts, waiting
                        // reconnectionDelay seconds (read at the time of the drop) before the
                        // first one.
                        connectLoop(c, options, current, 0, reconnectionDelay, reconnectionDelay);
                    }
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    // 通配订阅也会收到自己的回复
                    if (!topic.endsWith("_reply")) {
                        // Payloads are decoded as UTF-8 and handled on the MQTT callback thread,
                        // and onService also publishes its reply from there.
                        onService(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            // Stored before the loop starts so that disConnect can close a client that is still
            // trying to connect.
            client = c;
            // A firstDelay of 0 makes the first attempt without waiting.
            connectLoop(c, options, current, retryTimes, retryDelay, 0);
        } catch (Exception e) {
            AUVLogUtil.e(TAG, "connectAliYun: " + e);
            notifyResult(false, -1, e.toString());
        }
    }

    /**
     * Runs attempts on a new thread until one succeeds, the limit is reached, the session changes
     * or the thread is interrupted, which ends it without a report. Each pass sleeps, rechecks the
     * session, then blocks on connect and subscribe; an MqttException from either counts as a
     * failed attempt. With retryTimes 3 and retryDelay 5, tries come at firstDelay and then 5 s
     * and 10 s after that, and the third failure's reason code is reported; with retryTimes 0 only
     * success or a session change ends it.
     */
    private void connectLoop(MqttAsyncClient c, MqttConnectOptions options, int current, int retryTimes, int retryDelay, int firstDelay) {
        new Thread(() -> {
            int delay = firstDelay;
            for (int i = 1; ; i++) {
                try {
                    Thread.sleep(delay * 1000L);
                } catch (InterruptedException e) {
                    return;
                }
                // Checked after the sleep so that a disConnect or a new connect during the wait
                // stops this thread before it touches the client.
                if (current != session) {
                    return;
                }
                // Only the first pass uses firstDelay; every later pass waits retryDelay.
                delay = retryDelay;
                try {
                    c.connect(options).waitForCompletion();
                    // The single-level wildcard brings every service identifier to messageArrived;
                    // it is subscribed again after every connect, including reconnects.
                    c.subscribe("/sys/" + productKey + "/" + deviceName + "/thing/service/+", 0).waitForCompletion();
                    AUVLogUtil.d(TAG, "connected: " + c.getServerURI());
                    notifyResult(true, 0, null);
                    return;
                } catch (MqttException e) {
                    AUVLogUtil.e(TAG, "connect " + i + ": " + e);
                    if (retryTimes > 0 && i >= retryTimes) {
                        notifyResult(false, e.getReasonCode(), e.toString());
                        return;
                    }
                }
            }
        }, TAG).start();
    }

    /**
     * Reads the listener fields only when the posted task runs on the main thread. The failure
     * code and message reach only LinkKitConnectListener, and IotConnectListener gets just the
     * boolean.
     */
    private void notifyResult(boolean success, int code, String msg) {
        mainHandler.post(() -> {
            if (linkKitConnectListener != null) {
                if (success) {
                    linkKitConnectListener.onConnectSuccess();
                } else {
                    linkKitConnectListener.onError(code, msg);
                }
            }
            if (iotConnectListener != null) {
                iotConnectListener.IotConnectResult(success);
            }
        });
    }

    /**
     * Always bumps session, even with no client, so pending retry threads end at their next check.
     * The field is cleared before closing, so publish and isConnected stop using the client at
     * once. A connected client is forcibly disconnected with no quiesce time and a one-second
     * timeout, and any errors are only logged.
     */
    public synchronized void disConnect() {
        session++;
        MqttAsyncClient c = client;
        client = null;
        if (c == null) {
            return;
        }
        try {
            if (c.isConnected()) {
                c.disconnectForcibly(0, 1000);
            }
            c.close();
        } catch (MqttException e) {
            AUVLogUtil.e(TAG, "disConnect: " + e);
        }
    }

    /**
     * 上报格口属性，未连接时丢弃
     */
    public void postProperty(Map<String, Object> params) {
        Map<String, Object> request = new HashMap<>();
        request.put("id", String.valueOf(messageId.incrementAndGet()));
        request.put("version", "1.0");
        request.put("params", params);
        request.put("method", "thing.event.property.post");
        publish("/sys/" + productKey + "/" + deviceName + "/thing/event/property/post", request);
    }

    /**
     * Sends at QoS 0 and not retained, so each message is delivered at most once; send errors are
     * logged and never reach the caller.
     */
    private void publish(String topic, Map<String, Object> body) {
        MqttAsyncClient c = client;
        if (c == null || !c.isConnected()) {
            AUVLogUtil.d(TAG, "not connected, dropped: " + topic);
            return;
        }
        try {
            c.publish(topic, gson.toJson(body).getBytes(StandardCharsets.UTF_8), 0, false);
        } catch (MqttException e) {
            AUVLogUtil.e(TAG, "publish " + topic + ": " + e);
        }
    }

    /**
     * 执行平台的服务调用并回复
     */
    private void onService(String topic, String payload) {
        AUVLogUtil.d(TAG, "onService: " + topic + " " + payload);
        // The identifier is the last topic segment, e.g. ".../thing/service/openDoor" gives
        // "openDoor".
        String identifier = topic.substring(topic.lastIndexOf('/') + 1);
        Map<String, Object> reply = new HashMap<>();
        Map<String, Object> data = new HashMap<>();
        // Success is the default; any exception below switches the code to 500, yet the reply is
        // still published, without an id if parsing failed first.
        reply.put("code", 200);
        try {
            JsonObject request = JsonParser.parseString(payload).getAsJsonObject();
            reply.put("id", request.get("id").getAsString());
            if (identifier.equals("syncCellInfo")) {
                // With no listener set, forming this method reference throws, and the catch turns
                // that into a 500 reply.
                mainHandler.post(onSyncCellInfoListener::syncCellInfoListener);
            } else {
                AliParamsModel params = gson.fromJson(request.get("params"), AliParamsModel.class);
                // A list like "1, 2" runs the action on cell 1 then cell 2. A bad entry such as
                // "1,x" throws after cell 1 has already acted, and an empty list yields one empty
                // entry that fails to parse; either way the reply reports 500.
                for (String cell : params.getCommandList().split(",")) {
                    int cellNo = Integer.parseInt(cell.trim());
                    switch (identifier) {
                        case "openDoor":
                            hardwareService.openDoor(cellNo);
                            break;
                        case "openLight":
                            hardwareService.openLight(cellNo);
                            break;
                        case "closeLight":
                            hardwareService.closeLight(cellNo);
                            break;
                        case "openHeating":
                            hardwareService.openHeating(cellNo);
                            break;
                        case "closeHeating":
                            hardwareService.closeHeating(cellNo);
                            break;
                        case "openDisinfect":
                            hardwareService.openDisinfect(cellNo);
                            break;
                        case "closeDisinfect":
                            hardwareService.closeDisinfect(cellNo);
                            break;
                        case "lockState":
                            // Only lockState fills data, e.g. {"1_door":1,"2_door":0}; every other
                            // identifier replies with an empty data object.
                            data.put(cellNo + "_door", hardwareService.getCellStatus(cellNo).isCellLockOpen() ? 1 : 0);
                            break;
                        default:
                            // An unknown identifier fails on the first cell, so nothing runs and
                            // the reply carries 500.
                            throw new IllegalArgumentException("unknown service " + identifier);
                    }
                }
            }
        } catch (Exception e) {
            AUVLogUtil.e(TAG, "onService " + identifier + ": " + e);
            reply.put("code", 500);
        }
        reply.put("data", data);
        publish(topic + "_reply", reply);
    }

    /**
     * HmacSHA1 keyed with the UTF-8 deviceSecret; each of the 20 digest bytes becomes two
     * lowercase hex digits, giving 40 characters. Formatting a byte with %02x treats it as
     * unsigned, so (byte) -1 prints "ff".
     */
    private String sign(String content) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(deviceSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(content.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Listeners are read only when a result is posted, so setting them before connectAliYun avoids
     * missing the first result.
     */
    public void setLinkKitConnectListener(LinkKitConnectListener linkKitConnectListener) {
        this.linkKitConnectListener = linkKitConnectListener;
    }

    public void setIotConnectListener(IotConnectListener iotConnectListener) {
        this.iotConnectListener = iotConnectListener;
    }

    public void setOnSyncCellInfoListener(OnSyncCellInfoListener onSyncCellInfoListener) {
        this.onSyncCellInfoListener = onSyncCellInfoListener;
    }

    /**
     * Required before any service call other than syncCellInfo; without it the call throws and is
     * answered with 500.
     */
    public void setHardwareService(HardwareService hardwareService) {
        this.hardwareService = hardwareService;
    }

    /**
     * IOT平台连接结果（主线程）
     */
    public interface IotConnectListener {
        void IotConnectResult(boolean success);
    }

    /**
     * 平台要求同步格口信息（主线程）
     */
    public interface OnSyncCellInfoListener {
        void syncCellInfoListener();
    }
}
