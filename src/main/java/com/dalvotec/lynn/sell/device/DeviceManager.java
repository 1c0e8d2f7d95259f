/*
 * Keeps a vending device linked to its backend. It learns the board UID, reads the saved TCP
 * server address and device id, watches signal strength and connectivity, and calls HTTP endpoints
 * under two hosts read from MMKV. TCP push messages go through parseTcpData, which maps each
 * control key onto a serial-port action, a power callback or an activity launch. Three
 * java.util.Timer pairs (reconnect, retry, no-comm) are each rebuilt only after the old pair is
 * cancelled, so these methods keep at most one of each kind scheduled. The status fields
 * androidNoComm, noCommRebootSec and enabled are uploaded when their setters change them, and
 * uploadDeviceInfo sends the full set.
 */
package com.dalvotec.lynn.sell.device;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.csht.peate.libdevjni.Kaypad;
import com.dalvotec.lynn.sell.broadcast.NetWorkConnectReceiver;
import com.dalvotec.lynn.sell.config.RuntimeState;
import com.dalvotec.lynn.sell.serial.SerialOperation;
import com.dalvotec.lynn.sell.serial.SerialStats;
import com.dalvotec.lynn.sell.util.AppUtil;
import com.dalvotec.lynn.sell.util.DeviceInfoUtil;
import com.dalvotec.lynn.sell.util.FileLogger;
import com.dalvotec.lynn.sell.util.HttpRequestUtil;
import com.dalvotec.lynn.sell.util.JsonUtils;
import com.dalvotec.lynn.sell.util.NetUtil;
import com.dalvotec.lynn.sell.util.PrefsUtil;
import com.ralnovo.utils.MMKVUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DeviceManager {

    final String logTag = DeviceManager.class.getName();
    String deviceType = "";
    String appId;
    private String androidVer;
    Context context;
    String uidData = "";
    String simNumber;
    /**
     * Retry timer pair, built by startRetryTimer and torn down by cancelRetryTimer, which also
     * zeroes retryNum.
     */
    private Timer retryTimer;
    private TimerTask retryTask;
    /**
     * Reconnect timer pair holding a one-shot ReconnectTask, armed with a 10-second delay by
     * startReconnectTimer, reconnectTcp and resetTcp.
     */
    private Timer reconnectTimer;
    private TimerTask reconnectTask;
    TcpClient tcpClient;
    private UidReceiver uidReceiver;
    private NetWorkConnectReceiver networkReceiver;
    String ip = "";
    /**
     * Default TCP port, passed to PrefsUtil.getInt in the constructor as the fallback for the
     * saved "port" preference.
     */
    int port = 39365;
    String deviceId = "";
    String mac = "";
    String tcpData = "";
    /**
     * Incremented by rebootModem for each 4G reset it requests.
     */
    int rebootCount;
    /**
     * Counts only closes of a live client in reconnectTcp and resetTcp, not first connections.
     */
    int reconnectCount = 0;
    int retryNum;
    int noCommCount;
    /**
     * Used as both the first delay and the period of the retry task, in milliseconds, so it first
     * fires one second after it starts and then once per second.
     */
    private int retryPeriod = 1000;
    /**
     * Held in seconds; 300 is what setNoCommRebootMinutes(5) produces, so that call uploads
     * nothing.
     */
    int noCommRebootSec = 300;
    /**
     * 0 while the Android side reports connected and 1 otherwise; see setAndroidNoComm.
     */
    int androidNoComm = 0;
    /**
     * Set true by power-on events, and uploaded inverted as the "enable" field.
     */
    private boolean enabled = false;
    ReportListener reportListener;
    public PowerListener powerListener;
    RetryListener retryListener;
    /**
     * Starts at 99 and is uploaded only once it holds a negative reading, so the initial value is
     * never sent.
     */
    int rssi4g = 99;
    String simCustomer;
    boolean netBroken = false;
    Timer noCommTimer;
    TimerTask noCommTask;
    /**
     * Handed to the connectivity receiver as the last step of the constructor.
     */
    private NetWorkConnectReceiver.NetworkListener networkListener = new NetworkStateListener(this);
    // 平台地址（MMKV 设置，默认为下面写的地址）
    private final String dataHost = MMKVUtils.getInstance().getString("vendingDataHost", "http://data.vendhub.example");
    /**
     * Host for the server IP lookup in getServerIp. Both hosts are read once, when the object is
     * built, so a later MMKV change needs a new instance.
     */
    private final String rootHost = MMKVUtils.getInstance().getString("vendingRootHost", "http://root.vendhub.example");

    /**
     * Order matters: the UID is fetched first, then stored settings and the SIM serial, and the
     * connectivity receiver is registered last. If the Kaypad read throws or returns nothing, the
     * UID is requested by broadcast and arrives asynchronously, so uidData may still be empty when
     * the first requests go out.
     */
    public DeviceManager(Context context, String appId) {

        this.context = context;

        cancelReconnectTimer();

        if (networkReceiver != null) {
            this.context.unregisterReceiver(networkReceiver);
        }

        try {
            // The Kaypad handle is released right after the read, and any failure leaves uidData
            // empty so that the broadcast fallback runs.
            Kaypad kaypad = new Kaypad();
            uidData = kaypad.getUidData();
            kaypad.release_Kaypad();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isEmpty(uidData)) {
            registerUidReceiver();
        }

        ip = PrefsUtil.getString("ip");
        port = PrefsUtil.getInt("port", port);
        deviceId = PrefsUtil.getStringOrDefault("device_id_sdk", deviceId);

        deviceType = "vending";
        deviceId = PrefsUtil.getStringOrDefault("device_id_sdk", deviceId);

        // The SIM serial is read only on API 23 and later with READ_PHONE_STATE granted. Otherwise
        // simNumber stays null, which makes getSimCardInfo and the sim_number upload skip
        // themselves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            simNumber = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
        }

        // Registers a signal-strength listener on the telephony service, and gives that listener
        // this manager.
        listenPhoneState();
        androidVer = DeviceInfoUtil.getAppVersionName(this.context);
        this.appId = appId;

        // 粘性的网络广播可在注册时即刻送达：监听与设备信息都已就绪后再注册
        networkReceiver = new NetWorkConnectReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver.setOnNetworkListe(networkListener);
        this.context.registerReceiver(networkReceiver, intentFilter);
    }

    /**
     * Accepts a reply only when both the action and the extra are present, then unregisters itself
     * so later replies are ignored. The null check keeps a second delivery from unregistering the
     * receiver twice.
     */
    public final class UidReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("tb_action_uid_send".equals(intent.getAction()) && intent.hasExtra("tb_action_uid_intent")) {
                String uid = intent.getStringExtra("tb_action_uid_intent");
                uidData = uid;
                if (uidReceiver != null) {
                    DeviceManager.this.context.unregisterReceiver(uidReceiver);
                    uidReceiver = null;
                }
            }
        }
    }

    /**
     * The receiver is registered before the request broadcast goes out, so a prompt reply cannot
     * be missed.
     */
    private void registerUidReceiver() {
        uidReceiver = new UidReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tb_action_uid_send");
        context.registerReceiver(uidReceiver, intentFilter);
        Intent intent = new Intent();
        intent.setAction("tb_action_uid_req");
        context.sendBroadcast(intent);
    }

    static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    private boolean hasPermission(String permission) {
        // A result of 0 is PackageManager.PERMISSION_GRANTED.
        return context.checkSelfPermission(permission) == 0;
    }

    private void listenPhoneState() {
        ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .listen(new SignalStrengthListener(this), PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    /**
     * Counts the request locally before it asks the serial layer to reset the 4G module.
     */
    final void rebootModem() {
        rebootCount++;
        SerialOperation.getInstanceof().reset4G_Module();
    }

    /**
     * Acts only when RuntimeState reports more than one queued item. It bumps and persists the
     * disconnect count, arms the retry timer with 180 and resets the modem. With a queue size of 0
     * or 1, nothing happens.
     */
    void onNetworkBroken() {
        if (RuntimeState.getQueueSize() > 1) {
            SerialStats.setDisconnectNum(SerialStats.getDisconnectNum() + 1);
            startRetryTimer(180);
            PrefsUtil.putInt("machine_status_broken_net", SerialStats.getDisconnectNum());
            rebootModem();
        }
    }

    private String getUid() { return uidData; }
    private String getSimSerial() { return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber(); }

    /**
     * Posts through the retrying JSON helper, and the callback receives the URL along with this
     * manager.
     */
    private void uploadData(String url, Map map) {
        HttpRequestUtil.getInstance().postJsonWithRetry(url, map, new DataUploadCallback(this, url));
    }

    /**
     * Writes uid_data and device_id into the caller's map in place. Nothing is sent for a null map
     * or when no network is available, and the plain postJson is used rather than the retrying
     * variant. The JSON string for the callback is built after the ids are added.
     */
    private void uploadStatus(Map para) {

        if (para != null) {
            if (NetUtil.isNetworkAvailable(context)) {
                para.put("uid_data", uidData);
                para.put("device_id", deviceId);
                String paraStr = JsonUtils.mapToJson(para);
                HttpRequestUtil.getInstance().postJson(dataHost + "/device/vending/status/upload", para, new StatusUploadCallback(DeviceManager.this, paraStr));
            }
        }
    }

    // Runs a shell command and prints its output.
    static void execShell(String cmd) {
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        BufferedReader reader = null;
        try {
            // Runtime.exec(String) splits the command on whitespace and runs it without a shell,
            // so pipes or redirects in cmd are not interpreted.
            process = runtime.exec(cmd);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            char[] cs = new char[1024];
            int read;
            // Reads stdout to its end before the process is destroyed; stderr is never read.
            while ((read = reader.read(cs)) != -1) {
                buffer.append(cs, 0, read);
            }
            System.out.print(buffer.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (process != null) {
                    process.destroy();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Requests a garbage collection after every command, whether it succeeded or not.
            if (runtime != null) {
                runtime.gc();
            }
        }
    }

    /**
     * Closes any live client and counts that as a reconnect. When the network is up, it schedules
     * a ReconnectTask 10 seconds later; without a network the client is dropped and nothing is
     * scheduled. Unlike resetTcp, it leaves tcpData untouched.
     */
    void reconnectTcp() {

        if (tcpClient != null) {
            tcpClient.close();
            tcpClient = null;
            ++reconnectCount;
        }

        if (NetUtil.isNetworkAvailable(context)) {
            cancelReconnectTimer();
            reconnectTimer = new Timer();
            reconnectTask = new ReconnectTask(this);
            if (reconnectTimer != null) {
                reconnectTimer.schedule(reconnectTask, 10000L);
            }
        }
    }


    /**
     * Payloads that are not a JSON object are logged and then dropped. Keys are found by substring
     * search on the raw text, and the push branch is an else-if chain. So only the first match in
     * the order enable, reboot_4g, reboot_android, android_no_comm, no_comm_reboot_time,
     * cabinet_temp, system_settings, open_url is acted on. For example, a push carrying both
     * enable and cabinet_temp triggers only a power event.
     */
    void parseTcpData(String tcpData) {

        FileLogger.logIfEnabled(logTag, "parseTcpData strData = " + tcpData);

        JSONObject jsonObj = JsonUtils.parseJsonObject(tcpData);
        if (jsonObj == null) { return; }

        // A device command message that contains enable goes to onPowerEvent even when it has no
        // request field.
        if (tcpData.contains("\"device\":\"command\"")) {
            if (tcpData.contains("enable")) {
                onPowerEvent(JsonUtils.optInt(jsonObj, "enable"));
            }
        }
        if (jsonObj.has("request")) {
            String reqStr = JsonUtils.optString(jsonObj, "request");

            // The generic and the vending push paths share the same handling.
            if ("/device/control/push".equals(reqStr)
                    || "/device/vending/control/push".equals(reqStr)) {
                if (tcpData.contains("enable")) {
                    onPowerEvent(JsonUtils.optInt(jsonObj, "enable"));
                } else if (tcpData.contains("reboot_4g")) {
                    // The 4G module is reset only when reboot_4g equals 1; any other value is
                    // ignored.
                    if (JsonUtils.optInt(jsonObj, "reboot_4g") == 1) {
                        SerialOperation.getInstanceof().reset4G_Module();
                    }
                } else if (tcpData.contains("reboot_android")) {
                    // Any failure of the reboot command is swallowed without a log.
                    try { execShell("reboot"); } catch (Exception e) {}
                } else if (tcpData.contains("android_no_comm")) {
                    int isAndroidComm = JsonUtils.optInt(jsonObj, "android_no_comm");
                    // Inverted flag: android_no_comm equal to 1 disables the serial link, and any
                    // other value enables it.
                    boolean isOn = isAndroidComm == 1 ? false : true;
                    SerialOperation.getInstanceof().setSerialEnable(isOn);
                } else if (tcpData.contains("no_comm_reboot_time")) {
                    int sec = JsonUtils.optInt(jsonObj, "no_comm_reboot_time");
                    // seconds to minutes; values between 1 and 59 seconds become one minute
                    sec = sec <= 0 || sec >= 60 ? sec / 60 : 1;
                    SerialOperation.getInstanceof().setConnCheckTime(sec);
                } else if (tcpData.contains("cabinet_temp")) {
                    int temp = JsonUtils.optInt(jsonObj, "cabinet_temp");
                    SerialOperation.getInstanceof().setCabinetTemp(0, temp);
                } else if (tcpData.contains("system_settings")) {
                    int value = JsonUtils.optInt(jsonObj, "system_settings");
                    if (value == 1) {
                        try {
                            // FLAG_ACTIVITY_NEW_TASK is needed because the context is not
                            // necessarily an Activity.
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings"));
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (tcpData.contains("open_url")) {
                    String url = JsonUtils.optString(jsonObj, "open_url");
                    // Only strings that start with http are opened, which admits https too. A
                    // specific browser package is targeted when it is installed; otherwise the
                    // system picks a viewer.
                    if (url != null && url.startsWith("http")) {
                        try {
                            Uri content_url = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, content_url);
                            if (AppUtil.isAppInstalled(context, "com.UCMobile")) {
                                intent.setClassName("com.UCMobile", "com.UCMobile.main.UCMobile");
                            }
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Schedules the same 10-second task as reconnectTcp without closing the client. With no
     * network nothing is armed, and any existing reconnect task stays in place.
     */
    void startReconnectTimer() {

        if (NetUtil.isNetworkAvailable(context)) {
            cancelReconnectTimer();

            reconnectTimer = new Timer();
            reconnectTask = new ReconnectTask(this);
            if (reconnectTimer != null) {
                reconnectTimer.schedule(reconnectTask, 10000L);
            }
        }
    }

    /**
     * Each half is null-checked, so a call with nothing scheduled does nothing.
     */
    final void cancelReconnectTimer() {

        if (reconnectTask != null) {
            reconnectTask.cancel();
            reconnectTask = null;
        }
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
    }

    /**
     * Does nothing when the queue size is exactly 1. Once retryNum reaches 10, it calls onTimeout
     * instead of scheduling, and since that path returns before cancelRetryTimer, later calls keep
     * timing out until cancelRetryTimer is called. delayms goes to the RetryTask, while the timer
     * itself ticks every retryPeriod.
     */
    private void startRetryTimer(int delayms) {

        if (RuntimeState.getQueueSize() == 1) { return; }
        if (retryNum >= 10) {
            if (retryListener != null) {
                retryListener.onTimeout();
            }
            return;
        }

        cancelRetryTimer();

        retryTimer = new Timer();
        retryTask = new RetryTask(this, delayms);
        if (retryTimer != null) {
            retryTimer.schedule(retryTask, retryPeriod, retryPeriod);
        }
    }

    final void cancelRetryTimer() {

        if (retryTask != null) {
            retryTask.cancel();
            retryTask = null;
        }
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
        // Zeroing here means each startRetryTimer that passes the limit check starts counting from
        // 0.
        retryNum = 0;
    }

    /**
     * Ticks every second after a one-second delay. Restarting resets noCommCount through
     * cancelNoCommTimer.
     */
    void startNoCommTimer() {

        cancelNoCommTimer();

        noCommTimer = new Timer();
        noCommTask = new NoCommTask(this);
        if (noCommTimer != null) {
            noCommTimer.schedule(noCommTask, 1000L, 1000L);
        }
    }

    final void cancelNoCommTimer() {

        if (noCommTask != null) {
            noCommTask.cancel();
            noCommTask = null;
        }
        if (noCommTimer != null) {
            noCommTimer.cancel();
            noCommTimer = null;
        }
        noCommCount = 0;
    }

    /**
     * Builds a client only when none exists. resetTcp runs first, and with the network up it also
     * arms a 10-second ReconnectTask alongside the new client. The client runs on its own thread,
     * so this method returns before any connection is made.
     */
    void startTcpClient() {

        if (tcpClient == null) {
            resetTcp();
            tcpClient = new TcpClient(ip, port, new TcpClientListener(this));
            new Thread(tcpClient).start();
        }
    }

    final void resetTcp() {

        if (tcpClient != null) {
            tcpClient.close();
            tcpClient = null;
            ++reconnectCount;
        }

        if (NetUtil.isNetworkAvailable(context)) {
            cancelReconnectTimer();
            reconnectTimer = new Timer();
            reconnectTask = new ReconnectTask(this);
            if (reconnectTimer != null) {
                reconnectTimer.schedule(reconnectTask, 10000L);
            }
        }

        // Clearing tcpData is what sets this apart from reconnectTcp.
        tcpData = "";
    }

    void sendTcp(String sendData) {

        FileLogger.logIfEnabled(logTag, "sendData2Tcp data = " + sendData);
        // Data is logged even when it is then dropped for a null client or an empty string.
        // getBytes uses the platform default charset.
        if (tcpClient != null && !isEmpty(sendData)) {
            tcpClient.send(sendData.getBytes());
        }
    }

    void getVendingControl() {

        String deviceDataStr = dataHost + "/device/vending/control?uiddata=" + uidData;

        // The URL is built first, but the request is skipped while the UID is unknown.
        if (isEmpty(uidData)) {
            return;
        }

        FileLogger.logIfEnabled(logTag, " getVendingMachineControl url = " + deviceDataStr);

        HttpRequestUtil.getInstance().get(deviceDataStr, new VendingControlCallback(DeviceManager.this));
    }

    /**
     * There is no UID check here, so the query is sent with an empty uiddata when the UID has not
     * arrived yet.
     */
    void getVendingStatus() {

        String deviceDataStr = dataHost + "/device/vending/status?uiddata=" + uidData;

        FileLogger.logIfEnabled(logTag, "getVendingMachineStatus url = " + deviceDataStr);

        HttpRequestUtil.getInstance().getWithReconnect(
                deviceDataStr, new VendingStatusCallback(DeviceManager.this));
    }

    /**
     * mac and uid_data are included only when non-empty, while appid is put unconditionally, even
     * when null. The path is /device/<type>/upload when deviceType is set, and /device/upload
     * otherwise.
     */
    void uploadMachineInfo() {

        Map<String, Object> map = new HashMap<String, Object>();
        if (!isEmpty(mac)) {
            map.put("mac", mac);
        }
        if (!isEmpty(uidData)) {
            map.put("uid_data", uidData);
        }
        map.put("appid", appId);

        String url = "";

        if (!isEmpty(deviceType)) {
            map.put("type", deviceType);
            url = dataHost + "/device/" + deviceType + "/upload";
        } else {
            url = dataHost + "/device/upload";
        }

        FileLogger.logIfEnabled(logTag, "uploadMachineInfo url = " + url);
        FileLogger.logIfEnabled(logTag, "uploadMachineInfo para = " + JsonUtils.mapToJson(map));

        HttpRequestUtil.getInstance().postJsonWithRetry(url, map, new MachineInfoUploadCallback(DeviceManager.this));
    }

    /**
     * With deviceType set, the query uses uiddata even when it is empty. Only the untyped path
     * falls back to mac when no UID is known.
     */
    void getMachineInfo() {

        if (!NetUtil.isNetworkAvailable(context)) {
            return;
        }

        String str_url = "";
        if (!isEmpty(deviceType)) {
            str_url = dataHost + "/device/" + deviceType + "?uiddata=" + uidData;
        } else {
            if (isEmpty(uidData)) {
                str_url = dataHost + "/device?mac=" + mac;
            } else {
                str_url = dataHost + "/device?uiddata=" + uidData;
            }
        }

        FileLogger.logIfEnabled(logTag, "getMachineInfo str_url = " + str_url);

        HttpRequestUtil.getInstance().getWithReconnect(
                str_url, new MachineInfoCallback(DeviceManager.this));
    }

    /**
     * Sends whatever uidData holds, including an empty string.
     */
    void getDeviceDigitalInfo() {

        String url = dataHost + "/device/id?uiddata=" + uidData;
        FileLogger.logIfEnabled(logTag, "getDeviceDigitalInfo url = " + url);
        HttpRequestUtil.getInstance().getWithReconnect(url, new DeviceIdCallback(DeviceManager.this));
    }

    void getSimCardInfo() {

        // Needs both a SIM serial read in the constructor and an available network.
        if (simNumber != null && NetUtil.isNetworkAvailable(context)) {
            String url = dataHost + "/simcard?simnumber=" + simNumber;
            HttpRequestUtil.getInstance().get(url, new SimCardCallback(DeviceManager.this));
        }
    }

    /**
     * Reports power_status 1 with the type fixed to vending, whatever deviceType holds.
     */
    void uploadPowerData() {

        Map<String, Object> map = new HashMap<>();
        if (!isEmpty(mac)) {
            map.put("mac", mac);
        }
        if (!isEmpty(uidData)) {
            map.put("uid_data", uidData);
        }
        map.put("power_status", 1);
        map.put("type", "vending");

        FileLogger.logIfEnabled(logTag, "uploadDeviceData JsonStrUtil.map2JsonString(map) = " + JsonUtils.mapToJson(map));
        String url = dataHost + "/device/vending/data/upload";
        HttpRequestUtil.getInstance().postJsonWithRetry(url, map, new DataUploadCallback(DeviceManager.this, url));
    }

    /**
     * Asks the root host for the TCP server address, and returns early when there is no network.
     */
    void getServerIp() {

        if (!NetUtil.isNetworkAvailable(context)) {
            return;
        }

        String str_url = rootHost + "/server/comm/ip?token=YOUR_API_TOKEN";
        HttpRequestUtil.getInstance().getWithReconnect(str_url, new ServerIpCallback(DeviceManager.this));
    }

    /**
     * Gathers counters from SerialStats and RuntimeState plus this manager's own flags, then
     * passes them to uploadStatus, which adds the ids and drops the report without a network.
     * turn_on_time is multiplied by 60 before sending. enable is sent as 1 when disabled and 0
     * when enabled, matching onPowerEvent, where 1 means power off. sim_number, rssi_4g and
     * sim_customer are left out while unset.
     */
    public final void uploadDeviceInfo() {

        HashMap map = new HashMap();

        map.put("reboot_times_4g", SerialStats.getReboot4gTimes());
        map.put("disconnect_num", SerialStats.getDisconnectNum());
        map.put("turn_on_time", SerialStats.getTurnOnTime() * 60);
        map.put("turn_on_num", SerialStats.getTurnOnNum());
        map.put("android_ver", androidVer);
        map.put("sdk_ver", "1.1.3");
        map.put("mcu_ver", String.valueOf(RuntimeState.getMcuVersion()));
        map.put("connect_times_2g", SerialStats.getConnect2gTimes());
        map.put("cabinet_temp", RuntimeState.getCabinetTemp());
        map.put("android_no_comm", androidNoComm);
        map.put("no_comm_reboot_time", noCommRebootSec);
        map.put("enable", !enabled ? 1 : 0);
        if (simNumber != null) {
            map.put("sim_number", simNumber);
        }
        if (rssi4g < 0) {
            map.put("rssi_4g", rssi4g);
        }
        if (simCustomer != null) {
            map.put("sim_customer", simCustomer);
        }

        uploadStatus(map);
    }

    public final String getDeviceId() { return deviceId; }

    /**
     * Converts minutes to seconds and uploads only on a change. 5 gives 300, equal to the default,
     * so nothing is sent; 10 gives 600, which is stored and uploaded as no_comm_reboot_time.
     */
    public final void setNoCommRebootMinutes(int newMinutes) {

        int newSec = newMinutes * 60;
        if (newSec != noCommRebootSec) {
            noCommRebootSec = newSec;

            Map<String, Object> rebootSecArgs = new HashMap<>();
            rebootSecArgs.put("no_comm_reboot_time", noCommRebootSec);
            uploadStatus(rebootSecArgs);
        }
    }

    public final void setReportListener(ReportListener reportListener) {
        this.reportListener = reportListener;
    }

    public final void setPowerListener(PowerListener powerListener) {
        this.powerListener = powerListener;
    }

    public final void setRetryListener(RetryListener retryListener) {
        this.retryListener = retryListener;
    }

    /**
     * true maps to 0 and false to 1, and a report goes out only when the value flips.
     */
    public final void setAndroidNoComm(boolean connected) {
        int newVal = connected ? 0 : 1;
        if (newVal != androidNoComm) {
            androidNoComm = newVal;

            Map<String, Object> noCommArgs = new HashMap();
            noCommArgs.put("android_no_comm", androidNoComm);
            uploadStatus(noCommArgs);
        }
    }

    /**
     * 0 means power on and sets enabled; 1 means power off and clears it; any other code is
     * ignored. The flag is updated only after the listener returns.
     */
    public final void onPowerEvent(int eventcode) {
        if (eventcode != 0) {
            if (eventcode == 1) {
                if (powerListener != null) {
                    powerListener.onPowerOff();
                }
                enabled = false;
            }
            return;
        }
        if (powerListener != null) {
            powerListener.onPowerOn();
        }
        enabled = true;
    }

    /**
     * Changes the flag without calling the power listener or uploading; the next uploadDeviceInfo
     * carries the new value.
     */
    public final void setEnabled(boolean isEnabled) {
        if (isEnabled != enabled) {
            enabled = isEnabled;
        }
    }

    /**
     * Callback for location reports and text messages, registered through setReportListener.
     */
    public interface ReportListener {
        void onReport(float latitude, float longitude, String address);

        void onMessage(String message);
    }

    /**
     * Called from onPowerEvent, for event codes 0 and 1.
     */
    public interface PowerListener {
        void onPowerOn();

        void onPowerOff();
    }

    /**
     * onTimeout is fired by startRetryTimer once retryNum reaches 10.
     */
    public interface RetryListener {
        void onTimeout();

        void onRetry(int retryNum);
    }
}
