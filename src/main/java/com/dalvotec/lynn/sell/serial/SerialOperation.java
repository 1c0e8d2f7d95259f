/*
 * Drives a serial-attached vending cabinet controller through one shared instance. Public commands
 * build 16-byte frames and hand them to a CommandSender queue. Events decoded by
 * SmartCabinetSerialParser and per-frame send and receive notices come back through the
 * implemented callback methods, which forward them to whichever listeners are registered.
 * Per-cabinet parameters live in a ParameterBean that is serialized into preferences and re-sent
 * to the board. An initSerial overload must run first to open the port, load the saved state and
 * start a 500 ms polling timer and a delayed start check, and closeSerial stops them. While
 * machineLocked is set, no frame is queued and most listener callbacks are suppressed.
 */
package com.dalvotec.lynn.sell.serial;

import android.content.Context;
import android.os.Build;

import rentalor.serialport.SerialPort;

import com.ralnovo.can.hardware.HardwareControlService;
import com.ralnovo.can.hardware.model.CellLightColor;
import com.ralnovo.can.hardware.model.SerialPortCommand;
import com.dalvotec.lynn.sell.bean.CabinetData;
import com.dalvotec.lynn.sell.bean.ParameterBean;
import com.dalvotec.lynn.sell.bean.RangeSettings;
import com.dalvotec.lynn.sell.config.RuntimeState;
import com.dalvotec.lynn.sell.crash.CrashHandler;
import com.dalvotec.lynn.sell.device.DeviceManager;
import com.dalvotec.lynn.sell.listener.BanknoteMachineListener;
import com.dalvotec.lynn.sell.listener.CellOpenListener;
import com.dalvotec.lynn.sell.listener.DeviceLocationListener;
import com.dalvotec.lynn.sell.listener.NetworkStatusListener;
import com.dalvotec.lynn.sell.listener.OnAywCabinetListener;
import com.dalvotec.lynn.sell.listener.OnFactoryMonitorListener;
import com.dalvotec.lynn.sell.listener.OnReceiveDataListener;
import com.dalvotec.lynn.sell.listener.OnSwipeListener;
import com.dalvotec.lynn.sell.util.ChecksumUtil;
import com.dalvotec.lynn.sell.util.FileLogger;
import com.dalvotec.lynn.sell.util.HexUtil;
import com.dalvotec.lynn.sell.util.PrefsUtil;
import com.dalvotec.lynn.sell.control.VendingControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements both callback interfaces itself, so the parser's decoded events and the sender's
 * per-frame notifications arrive on this one instance and are forwarded from here.
 */
public class SerialOperation
        implements SmartCabinetSerialParser.CabinetCommandListener, CommandSender.SerialCommandListener {
    /**
     * Set by every initSerial path and exposed through getAppContext. closeSerial clears
     * contextField but not this field, so the last context stays reachable after closing.
     */
    private static Context appContext = null;
    /**
     * Lazily built table from a CellLightColor ordinal to a case number 1..5 used by the colour
     * switches. Null until getColorIndexMap first runs.
     */
    private static int[] colorIndexMap = null;
    final String logTag = SerialOperation.class.getName();
    /**
     * Created eagerly, and the constructor is private, so getInstanceof always returns this same
     * object.
     */
    private static SerialOperation instance = new SerialOperation();
    /**
     * Besides holding the context, a non-null value makes initSerialInternal return at once.
     * closeSerial sets it back to null.
     */
    Context contextField;
    private HardwareControlService.OnHardwareEventListener hardwareEventListener;
    private CellOpenListener cellOpenListener;
    private SerialPort serialPort;
    OnReceiveDataListener receiveDataListener;
    OnAywCabinetListener cabinetListener;
    SmartCabinetSerialParser statusReporter;
    CommandSender commandSender;
    NetworkStatusListener networkStatusListener;
    private OnFactoryMonitorListener factoryMonitorListener;
    DeviceLocationListener deviceLocationListener;
    private OnSwipeListener swipeListener;
    private BanknoteMachineListener banknoteMachineListener;
    private String portPathStr = "";
    /**
     * Loaded from the "machine_lock_status" preference in initData. While true, sendIntoQueue
     * drops every frame, cell commands return 100, and most listener callbacks are skipped.
     */
    boolean machineLocked = false;
    /**
     * Only 0 and 19 are written in this class. 19 marks that the no-response state has been
     * reported, so it is reported once and cleared once.
     */
    private int machineState;
    private Timer workTimer;
    private TimerTask workTimerTask;
    /**
     * Set back to 0 whenever polling is cancelled or a cell open finishes.
     */
    int idleTickCount = 0;
    private byte cmdParamA;
    private byte cmdParamB;
    private byte cmdParamC;
    private byte cmdParamD;
    private byte cmdParamE;
    private byte cmdParamF;
    private byte cmdParamG;
    private byte cmdParamH;
    private byte cmdParamI;
    private byte cmdParamJ;
    private byte cmdParamK;
    /**
     * Last value given to setWaveformCommand, used to skip repeats. Starts at 0.
     */
    private int lastWaveformCommand = 0;
    /**
     * Frames sent since the last frame received. Raised in onSendBuffer and zeroed in onFrame.
     */
    private int noResponseCounter;
    private String reservedStrL;
    private String reservedStrM;
    private String reservedStrN;
    private String reservedStrO;
    private int reservedIntP;
    private int reservedIntQ;
    private int reservedIntR;
    private int reservedIntS;
    private int reservedIntT;
    private int reservedIntU;
    private String reservedStrX;
    private String reservedStrY;
    private int reservedIntZ;
    private String reservedStrAA;
    private int reservedIntAB;
    private int reservedIntAC;
    private int reservedIntAD;
    private int reservedIntAE;
    private int reservedIntAF;
    private int reservedIntAH;
    private int reservedIntAJ;
    private int reservedIntAa;
    private int reservedIntAb;
    private int reservedIntAc;
    private String reservedStrAd;
    private String reservedStrAe;
    private String reservedStrAf;
    private int reservedIntAg;
    private int reservedIntAh;
    private int reservedIntAi;
    private int reservedIntAj;
    private int reservedIntAk;
    private int reservedIntAl;
    private int reservedIntAm;
    private int reservedIntAn;
    private int reservedIntAo;
    private int reservedIntAr;
    private int reservedIntAs;
    private int reservedIntAu;
    private int reservedIntAv;
    private int reservedIntAw;
    /**
     * The list index is the cabinet number, so entry 0 is cabinet 0. The whole bean is persisted
     * as one string under "parameterCabinet".
     */
    private ParameterBean parameterBean;//货柜参数
    private String reservedStrC3;
    /**
     * Guards the initData and setConnCheckTime(5) step of the two-argument initSerial so it runs
     * once until closeSerial clears the flag.
     */
    private boolean connCheckStartedInit = false;
    private int reservedIntD;
    private int reservedIntE;
    private DeviceManager deviceIdManager;
    /**
     * Device id read from DeviceManager in initDeviceManager. setOnAywCabinetListener replays it
     * to a listener registered later.
     */
    private String deviceIdStr;
    private int reservedIntJ;
    private int reservedIntK;
    private int reservedIntL;
    private int reservedIntM;
    private int reservedIntN;
    private int reservedIntO;
    private int reservedIntP2;
    private byte reservedByteQ;
    private byte reservedByteR;
    private byte reservedByteS;
    private byte reservedByteT;
    private byte reservedByteU;
    private byte reservedByteV;
    private byte reservedByteW;
    private byte reservedByteX;
    private byte reservedByteY;
    private byte reservedByteZ;
    /**
     * Built once during field initialisation with this instance, so every port opened by any
     * initSerial overload reports to the same callback object.
     */
    private SerialPort.StreamListener serialPortListener = new SerialPortCallback(this);

    private SerialOperation() {
    }

    /**
     * Fills a cell frame as [2] command, [3] cabinet, [4] cell, [6] open, [7] temperature, [8]
     * cleanse, [9] light, [10] heat, leaving [5], [11] and [12] at 0. It returns 100 when locked
     * and otherwise 0, even if sendIntoQueue then drops the frame because no sender exists.
     * Example: openCellLight(1, 5) yields [2]=-79, [3]=1, [4]=5, [7]=-1 (0xFF), [9]=2, and the
     * rest 0.
     */
    private int sendCellCommand(byte command, int cabinet, int cell, byte open, int temperature, byte cleanse,
                                byte light, byte heat) {
        if (this.machineLocked) {
            return 100;
        }
        byte[] buffer = getDefaultBuffer();
        buffer[2] = command;
        buffer[3] = (byte) cabinet;
        buffer[4] = (byte) cell;
        buffer[6] = open;
        buffer[7] = (byte) temperature;
        buffer[8] = cleanse;
        buffer[9] = light;
        buffer[10] = heat;
        // The checksum is taken last so that it covers every payload byte set above. A byte
        // written after this line would not be covered.
        buffer[13] = ChecksumUtil.checksum(buffer);
        this.sendIntoQueue(buffer);
        return 0;
    }

    // Whole-cabinet commands always send cell 0 and temperature -1.
    private int sendEntireCellCommand(int cabinet, byte open, int temperature, byte cleanse, byte light, byte heat) {
        return sendCellCommand((byte) -78, cabinet, 0, open, -1, cleanse, light, heat);
    }

    /**
     * Unlike the whole-cabinet helper, this passes the caller's temperature through to [7]. Only
     * setCellTemp sends a value other than -1.
     */
    private int sendSingleCellCommand(int cabinet, int cell, byte open, int temperature, byte cleanse, byte light,
                                      byte heat) {
        return sendCellCommand((byte) -79, cabinet, cell, open, temperature, cleanse, light, heat);
    }

    public static SerialOperation getInstanceof() {
        return instance;
    }

    /**
     * Returns null until a parser exists. Otherwise it returns whatever map the parser holds for
     * that cabinet.
     */
    public final Map getCellStatus(int cabinet) {
        SmartCabinetSerialParser reporter = this.statusReporter;
        return reporter == null ? null : reporter.getCabinetCellMap(cabinet);
    }

    public final Map getAllCellStatus() {
        SmartCabinetSerialParser reporter = this.statusReporter;
        return reporter == null ? null : reporter.collectAllCells();
    }

    /**
     * Creates a fresh Timer on each call and gives it to StartCheckTask, which runs once after
     * 6000 ms. Every initSerial call that reaches this line schedules one more such task.
     */
    private void scheduleStartTask() {
        Timer timer = new Timer();
        TimerTask task = new StartCheckTask(this, timer);
        timer.schedule(task, 6000L);
    }

    /**
     * ObjectOutputStream bytes are turned into a string with ISO-8859-1, which maps each byte to
     * exactly one char, and then URL-encoded so the result can be kept as a string preference. For
     * example, byte 0xAC becomes char U+00AC and then "%C2%AC".
     */
    private static String serialize(Object object) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
        objectStream.writeObject(object);
        String encoded = URLEncoder.encode(byteStream.toString("ISO-8859-1"), "UTF-8");
        objectStream.close();
        byteStream.close();
        return encoded;
    }

    /**
     * Reverses serialize: it URL-decodes, turns each char back into one byte with ISO-8859-1, and
     * reads a single object. Malformed text throws IOException, and an unknown class throws
     * ClassNotFoundException.
     */
    private static Object deserialize(String encoded) throws IOException, ClassNotFoundException {
        String decoded = URLDecoder.decode(encoded, "UTF-8");
        ByteArrayInputStream byteStream = new ByteArrayInputStream(decoded.getBytes("ISO-8859-1"));
        ObjectInputStream objectStream = new ObjectInputStream(byteStream);
        Object object = objectStream.readObject();
        objectStream.close();
        byteStream.close();
        return object;
    }

    /**
     * Picks red, green and blue from the colour table and queues a -77 frame with cabinet at [3],
     * cell at [4] and RGB at [5], [6] and [7]. It always returns 0. A colour absent from the table
     * keeps the RangeSettings defaults.
     */
    public int controlCellLightColor(int cabinet, int cell, CellLightColor color) {
        RangeSettings settings = new RangeSettings();
        // The table gives 1 for RED, 2 for GREEN, 3 for BLUE, 4 for CYAN and 5 for CLOSE, and
        // CLOSE sends all three channels as 0. Example: CYAN selects case 4, so the frame carries
        // 0, 100 and 100.
        switch (getColorIndexMap()[color.ordinal()]) {
            case 1:
                settings.setRed(100);
                settings.setGreen(0);
                settings.setBlue(0);
                break;
            case 2:
                settings.setRed(0);
                settings.setGreen(100);
                settings.setBlue(0);
                break;
            case 3:
                settings.setRed(0);
                settings.setGreen(0);
                settings.setBlue(100);
                break;
            case 4:
                settings.setRed(0);
                settings.setGreen(100);
                settings.setBlue(100);
                break;
            case 5:
                settings.setRed(0);
                settings.setGreen(0);
                settings.setBlue(0);
        }

        // Values up to 100 fit in a signed byte, so these casts keep the numbers unchanged.
        byte red = (byte) settings.getRed();
        byte green = (byte) settings.getGreen();
        byte blue = (byte) settings.getBlue();
        byte[] buffer = getDefaultBuffer();
        buffer[2] = -77;
        buffer[3] = (byte) cabinet;
        buffer[4] = (byte) cell;
        buffer[5] = red;
        buffer[6] = green;
        buffer[7] = blue;
        buffer[13] = ChecksumUtil.checksum(buffer);
        this.sendIntoQueue(buffer);
        return 0;
    }

    /**
     * Same table as controlCellLightColor. Blue is set to 0 for RED, GREEN and CLOSE and
     * left at its default for unmapped colors.
     */
    private static RangeSettings toRangeSettings(CellLightColor color) {
        // Cases 1, 2 and 5 break out to the shared setBlue(0) below, while cases 3 and 4 return
        // after setting blue themselves.
        RangeSettings settings = new RangeSettings();
        switch (getColorIndexMap()[color.ordinal()]) {
            case 1:
                settings.setRed(100);
                settings.setGreen(0);
                break;
            case 2:
                settings.setRed(0);
                settings.setGreen(100);
                break;
            case 3:
                settings.setRed(0);
                settings.setGreen(0);
                settings.setBlue(100);
                return settings;
            case 4:
                settings.setRed(0);
                settings.setGreen(100);
                settings.setBlue(100);
                return settings;
            case 5:
                settings.setRed(0);
                settings.setGreen(0);
                break;
            default:
                return settings;
        }

        settings.setBlue(0);
        return settings;
    }

    /**
     * Builds the table on first use, indexed by ordinal. Constants not listed keep slot value 0,
     * which matches no case in the colour switches.
     */
    private static int[] getColorIndexMap() {
        if (colorIndexMap != null) {
            return colorIndexMap;
        } else {
            int[] indexes = new int[CellLightColor.values().length];

            // Each constant is looked up inside its own try, so a constant that cannot be resolved
            // at run time leaves only its own slot at 0 instead of aborting the whole table.
            try {
                indexes[CellLightColor.BLUE.ordinal()] = 3;
            } catch (NoSuchFieldError error) {
                ;
            }

            try {
                indexes[CellLightColor.CLOSE.ordinal()] = 5;
            } catch (NoSuchFieldError error) {
                ;
            }

            try {
                indexes[CellLightColor.CYAN.ordinal()] = 4;
            } catch (NoSuchFieldError error) {
                ;
            }

            try {
                indexes[CellLightColor.GREEN.ordinal()] = 2;
            } catch (NoSuchFieldError error) {
                ;
            }

            try {
                indexes[CellLightColor.RED.ordinal()] = 1;
            } catch (NoSuchFieldError error) {
                ;
            }

            colorIndexMap = indexes;
            return indexes;
        }
    }

    /**
     * Forwards the id to the cabinet listener only when one is set, the machine is unlocked and
     * the id is non-empty according to HexUtil.isEmpty.
     */
    private void notifyDeviceId(String deviceId) {
        if (this.cabinetListener != null && !this.machineLocked && !HexUtil.isEmpty(deviceId)) {
            this.cabinetListener.onDeviceIdListener(deviceId);
        }

    }

    // Lets the callback classes of this package reach the private members.
    static void dispatchDeviceId(SerialOperation operation, String deviceId) {
        operation.notifyDeviceId(deviceId);
    }

    /**
     * Returns the result of writeWatchdog for the given value.
     */
    static boolean feedWatchdog(SerialOperation operation, int value) {
        return writeWatchdog(value);
    }

    /**
     * The order here matters. It installs the cell-open handler, restarts polling, initialises
     * preferences, loads the lock flag and cabinet settings, restores or creates cabinet
     * parameters, and finally loads the status counters.
     */
    private void initData() {
        this.setOnCellOpenListener(new CellOpenHandler(this));
        // Cancelling first means that a second initData does not leave an earlier polling timer
        // running beside the new one.
        this.cancelPolling();
        this.workTimer = new Timer();
        this.workTimerTask = new PollingTask(this);
        if (this.workTimer != null) {
            // The first run comes after 500 ms and then runs repeat every 500 ms. Timer.schedule
            // uses a fixed delay, so a slow run pushes the next one later.
            this.workTimer.schedule(this.workTimerTask, 500L, 500L);
        }

        // Must come before any PrefsUtil read or write below.
        PrefsUtil.init(this.contextField);
        // The stored value wins. The current field value is used only when nothing is stored.
        this.machineLocked = PrefsUtil.getBoolean("machine_lock_status", this.machineLocked);
        RuntimeState.setCabinetNum(PrefsUtil.getInt("cabinet_num", RuntimeState.getCabinetNum()));
        String savedParameter = PrefsUtil.getString("parameterCabinet");
        RuntimeState.setMaxPollingNum(PrefsUtil.getInt("cabinet_max_polling_num", RuntimeState.getMaxPollingNum()));
        RuntimeState.setHumidity(PrefsUtil.getInt("cabinet_humidity", RuntimeState.getHumidity()));
        // With no saved parameters, one default CabinetData is created per configured cabinet. For
        // example, cabinet_num 2 gives two entries with temperature 20, light level 3 and stall
        // current 250.
        if (savedParameter.length() <= 0) {
            this.parameterBean = new ParameterBean();
            List list = new ArrayList();

            for (int index = 0; index < RuntimeState.getCabinetNum(); ++index) {
                CabinetData data = new CabinetData();
                data.setTemperature(20);
                data.setDefogTime(0);
                data.setLigthLevel(3);
                data.setIdleCurrent(10);
                data.setWorkCurrent(60);
                data.setStallCurrent(250);
                list.add(data);
            }

            // In this branch the defaults are stored but no -30 frame is sent. The board gets them
            // when a setter syncs a cabinet or on the next start, when the restore branch runs.
            this.parameterBean.setData(list);

            try {
                PrefsUtil.putString("parameterCabinet", serialize(this.parameterBean));
            } catch (Exception exception) {
                // Storing an empty string means the next start takes this defaults branch again.
                PrefsUtil.putString("parameterCabinet", "");
                exception.printStackTrace();
            }
        } else {
            try {
                // These are the same steps as deserialize, done inline.
                String decoded = URLDecoder.decode(savedParameter, "UTF-8");
                ByteArrayInputStream byteStream = new ByteArrayInputStream(decoded.getBytes("ISO-8859-1"));
                ObjectInputStream objectStream = new ObjectInputStream(byteStream);
                Object object = objectStream.readObject();
                objectStream.close();
                byteStream.close();
                this.parameterBean = (ParameterBean) object;
                FileLogger.logIfEnabled(this.logTag, "initData m_ParameterBean toString = " + this.parameterBean.toString());
                if (this.parameterBean != null && this.parameterBean.getData() != null) {
                    // Bounded by both the list size and the cabinet count. Entries past the cabinet
                    // limit stay stored but are not sent.
                    for (int index = 0; index < this.parameterBean.getData().size() && index < RuntimeState.getCabinetNum(); ++index) {
                        this.syncCabinetParameter(index);
                    }
                }
            } catch (ClassNotFoundException exception) {
                // On a decode failure the stored value is cleared, so the next start builds
                // defaults. parameterBean keeps its previous value, which is null on a first
                // start, and per-cabinet setters then return -3.
                PrefsUtil.putString("parameterCabinet", "");
                exception.printStackTrace();
            } catch (IOException exception) {
                PrefsUtil.putString("parameterCabinet", "");
                exception.printStackTrace();
            }
        }

        // The status counters are kept in CommandSender statics, and each one is restored from its
        // own preference key.
        int workTime = PrefsUtil.getInt("machine_status_work_time", 0);
        int internetTime = PrefsUtil.getInt("machine_status_internet", 0);
        int outInternetTime = PrefsUtil.getInt("machine_status_out_internet", 0);
        int brokenNetTimes = PrefsUtil.getInt("machine_status_broken_net", 0);
        int reset4GTimes = PrefsUtil.getInt("machine_status_reset_4g", 0);
        int startTimes = PrefsUtil.getInt("machine_status_tims", 0);
        int conn2GTimes = PrefsUtil.getInt("machine_conn_2g_times", 0);
        CommandSender.setWorkTime(workTime);
        CommandSender.setInternetTime(internetTime);
        CommandSender.setOutInternetTime(outInternetTime);
        CommandSender.setBrokenNetTimes(brokenNetTimes);
        CommandSender.setReset4GTimes(reset4GTimes);
        // Every initData counts as one more start and saves the new count at once. For example, a
        // stored 7 becomes 8 in memory and in "machine_status_tims".
        CommandSender.setStartTimes(startTimes + 1);
        PrefsUtil.putInt("machine_status_tims", CommandSender.getStartTimes());
        CommandSender.setConn2GTimes(conn2GTimes);
    }

    /**
     * Cancels the polling task and timer and zeroes the idle count. It does the same as
     * cancelPolling.
     */
    private void stopPolling() {
        if (this.workTimerTask != null) {
            this.workTimerTask.cancel();
        }

        if (this.workTimer != null) {
            this.workTimer.cancel();
        }

        this.idleTickCount = 0;
    }

    /**
     * Cancels any running polling and then schedules a fresh PollingTask at 500 ms intervals. A
     * cancelled Timer cannot be reused, so a new Timer is created each time.
     */
    private void restartPolling() {
        this.cancelPolling();
        this.workTimer = new Timer();
        this.workTimerTask = new PollingTask(this);
        if (this.workTimer != null) {
            this.workTimer.schedule(this.workTimerTask, 500L, 500L);
        }
    }

    private void cancelPolling() {
        if (this.workTimerTask != null) {
            this.workTimerTask.cancel();
        }

        if (this.workTimer != null) {
            this.workTimer.cancel();
        }

        this.idleTickCount = 0;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Asks the parser to reset its state. The coin and cash enable commands call this after
     * queuing their frame.
     */
    private void refreshStatusReporter() {
        if (this.statusReporter != null) {
            this.statusReporter.resetState();
        }

    }

    /**
     * closeCellCold and closeCellHeat both put 1 in the heat byte [10], so they queue identical
     * frames. openCellHeat uses 2 and openCellCold uses 3.
     */
    public int closeCellCold(int cabinet, int cell) {
        return this.sendSingleCellCommand(cabinet, cell, (byte) 0, -1, (byte) 0, (byte) 0, (byte) 1);
    }

    public int openCellCold(int cabinet, int cell) {
        return this.sendSingleCellCommand(cabinet, cell, (byte) 0, -1, (byte) 0, (byte) 0, (byte) 3);
    }

    public int openCellHeat(int cabinet, int cell) {
        return this.sendSingleCellCommand(cabinet, cell, (byte) 0, -1, (byte) 0, (byte) 0, (byte) 2);
    }

    /**
     * The whole-cabinet heat commands use the same heat byte values as the per-cell ones, 2 to
     * open and 1 to close, sent with cell 0.
     */
    public int openEntireHeat(int cabinet) {
        return this.sendEntireCellCommand(cabinet, (byte) 0, -1, (byte) 0, (byte) 0, (byte) 2);
    }

    public int closeEntireHeat(int cabinet) {
        return this.sendEntireCellCommand(cabinet, (byte) 0, -1, (byte) 0, (byte) 0, (byte) 1);
    }

    public int closeCellHeat(int cabinet, int cell) {
        return this.sendSingleCellCommand(cabinet, cell, (byte) 0, -1, (byte) 0, (byte) 0, (byte) 1);
    }

    /**
     * Returns a fixed string that is not read from any build metadata.
     */
    public String getSdkVersion() {
        return "1.1.3";
    }

    /**
     * The light helpers put 2 (open) or 1 (close) in byte [9] and leave the open, cleanse and heat
     * bytes at 0.
     */
    public int openCellLight(int cabinet, int cell) {
        return this.sendSingleCellCommand(cabinet, cell, (byte) 0, -1, (byte) 0, (byte) 2, (byte) 0);
    }

    public int closeCellLight(int cabinet, int cell) {
        return this.sendSingleCellCommand(cabinet, cell, (byte) 0, -1, (byte) 0, (byte) 1, (byte) 0);
    }

    public int openEntireLight(int cabinet) {
        return this.sendEntireCellCommand(cabinet, (byte) 0, -1, (byte) 0, (byte) 2, (byte) 0);
    }

    public int closeEntireLight(int cabinet) {
        return this.sendEntireCellCommand(cabinet, (byte) 0, -1, (byte) 0, (byte) 1, (byte) 0);
    }

    /**
     * Queues a -48 frame with [8]=1 and [9]=0. This is the same frame as
     * setCabinetLightBox(cabinet, 0).
     */
    public void openCabinetLightBox(int cabinet) {
        this.sendLightBoxCommand(cabinet, 1);
    }

    /**
     * Queues a -48 frame with [8]=0 and nothing else set. This is the same frame as
     * setCabinetLight(cabinet, 0, 0, 0).
     */
    public void closeCabinetLightBox(int cabinet) {
        this.sendLightBoxCommand(cabinet, 0);
    }

    /**
     * Across the -48 senders, [8] is 0 in setCabinetLight, 1 in setCabinetLightBox, 2 in
     * setCabinetAllLight, and here it carries the given state.
     */
    private void sendLightBoxCommand(int cabinet, int state) {
        byte[] buffer = getDefaultBuffer();
        buffer[2] = -48;
        buffer[3] = (byte) cabinet;
        buffer[8] = (byte) state;
        buffer[13] = ChecksumUtil.checksum(buffer);
        this.sendIntoQueue(buffer);
    }

    /**
     * The cabinet is only checked to be below 4 and is not passed on. The request goes to
     * commandSender.inquireStatus, and without a sender nothing happens.
     */
    public void inquireCabinetStatus(int cabinet) {
        if (this.commandSender != null && cabinet < 4) {
            this.commandSender.inquireStatus();
        }

    }

    /**
     * Zeroes the start count in memory and in preferences. The next initData then sets it to 1.
     */
    public void clearStartTimes() {
        CommandSender.setStartTimes(0);
        PrefsUtil.putInt("machine_status_tims", 0);
    }

    /**
     * Like every -32 frame, this repeats the queue size, mode and current connection check time at
     * [4], [5], [8]. [9]=2 here, reset4G_Module uses [9]=1, and shutdownMachine uses [6]=1 with
     * minutes at [7].
     */
    public void clear4GModelData() {
        byte[] buffer = getDefaultBuffer();
        buffer[2] = -32;
        buffer[4] = (byte) RuntimeState.getQueueSize();
        buffer[5] = (byte) RuntimeState.getMode();
        buffer[8] = (byte) RuntimeState.getConnCheckTime();
        buffer[9] = 2;
        buffer[13] = ChecksumUtil.checksum(buffer);
        this.sendIntoQueue(buffer);
    }

    /**
     * Keeps a level within 0..8. For example, 12 becomes 8 and -3 becomes 0.
     */
    private static int clampLightLevel(int level) {
        if (level > 8) {
            level = 8;
        }

        if (level < 0) {
            level = 0;
        }

        return level;
    }

    /**
     * Queues a -48 frame with [8]=2, the clamped level at [7] and the value at [10].
     */
    public void setCabinetAllLight(int cabinet, int level, int value) {
        byte[] buffer = getDefaultBuffer();
        buffer[2] = -48;
        buffer[3] = (byte) cabinet;
        buffer[7] = (byte) clampLightLevel(level);
        buffer[8] = 2;
        buffer[10] = (byte) value;
        buffer[13] = ChecksumUtil.checksum(buffer);
        this.sendIntoQueue(buffer);
    }

    /**
     * Sets both enable flags and then queues a -29 frame with [4]=5 and [5]=1. These are the same
     * bytes that startCash would send once coins are enabled.
     */
    public void startCashCoin(int cabinet) {
        RuntimeState.setCoinEnabled(true);
        RuntimeState.setCashEnabled(true);
        byte[] buffer = getDefaultBuffer();
        buffer[2] = -29;
        buffer[3] = (byte) cabinet;
        buffer[4] = 5;
        buffer[5] = 1;
        buffer[13] = ChecksumUtil.checksum(buffer);
        this.sendIntoQueue(buffer);
        // The parser state is reset after the frame is queued.
        this.refreshStatusReporter();
    }

    /**
     * Setting the coin flag before sending matters, because later cash frames copy it into [5].
     */
    public void startCoin(int cabinet) {
        RuntimeState.setCoinEnabled(true);
        this.sendCoinCommand(cabinet, (byte) 1);
        this.refreshStatusReporter();
    }

    /**
     * Clears both flags and queues [4]=4 and [5]=0. Unlike the start commands, it does not reset
     * the parser state.
     */
    public void stopCashCoin(int cabinet) {
        RuntimeState.setCoinEnabled(false);
        RuntimeState.setCashEnabled(false);
        byte[] buffer = getDefaultBuffer();
        buffer[2] = -29;
        buffer[3] = (byte) cabinet;
        buffer[4] = 4;
        buffer[5] = 0;
        buffer[13] = ChecksumUtil.checksum(buffer);
        this.sendIntoQueue(buffer);
    }

    /**
     * Clears the coin flag, queues [5]=0 and resets the parser state.
     */
    public void forbidCoin(int cabinet) {
        RuntimeState.setCoinEnabled(false);
        this.sendCoinCommand(cabinet, (byte) 0);
        this.refreshStatusReporter();
    }

    public void startCash(int cabinet) {
        RuntimeState.setCashEnabled(true);
        this.sendCashCommand(cabinet, (byte) 5);
        this.refreshStatusReporter();
    }

    /**
     * Unlike startCash, this does not reset the parser state.
     */
    public void forbidCash(int cabinet) {
        RuntimeState.setCashEnabled(false);
        this.sendCashCommand(cabinet, (byte) 4);
    }

    /**
     * The waveform commands pass 0, 100, 125, 250 and 500 to setWaveformCommand, and
     * WaveformCommandRunnable acts on those values.
     */
    public void closeWaveformOutput() {
        this.setWaveformCommand(0);
    }

    public void restart4GCommand() {
        this.setWaveformCommand(100);
    }

    public void restartAndroidCommand() {
        this.setWaveformCommand(125);
    }

    public void updateSystemCommand() {
        this.setWaveformCommand(250);
    }

    public void connectNormalCommand() {
        this.setWaveformCommand(500);
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.swipeListener = listener;
    }

    /**
     * Only a value that differs from the last one starts a thread. Calling restart4GCommand twice
     * in a row fires once. lastWaveformCommand starts at 0, so closeWaveformOutput before any other
     * waveform call sends nothing.
     */
    private void setWaveformCommand(int command) {
        if (this.lastWaveformCommand != command) {
            this.lastWaveformCommand = command;
            new Thread(new WaveformCommandRunnable(this, command)).start();
        }

    }

    /**
     * Negative minutes are ignored. Values above 255 lose their high bits in the byte cast, so 300
     * is sent as 44.
     */
    public void shutdownMachine(int minutes) {
        if (minutes >= 0) {
            byte[] buffer = getDefaultBuffer();
            buffer[2] = -32;
            buffer[4] = (byte) RuntimeState.getQueueSize();
            buffer[5] = (byte) RuntimeState.getMode();
            buffer[6] = 1;
            buffer[7] = (byte) minutes;
            buffer[8] = (byte) RuntimeState.getConnCheckTime();
            buffer[13] = ChecksumUtil.checksum(buffer);
            this.sendIntoQueue(buffer);
            // Minutes of 0 also request waveform 125. That request is skipped when 125 was already
            // the last waveform value.
            if (minutes == 0) {
                this.restartAndroidCommand();
            }

        }
    }

    /**
     * The reset count is raised and saved before the frame is queued, so a reset attempt counts
     * even when the lock or a missing sender drops the frame.
     */
    public void reset4G_Module() {
        CommandSender.setReset4GTimes(CommandSender.getReset4GTimes() + 1);
        PrefsUtil.putInt("machine_status_reset_4g", CommandSender.getReset4GTimes());
        byte[] buffer = getDefaultBuffer();
        buffer[2] = -32;
        buffer[4] = (byte) RuntimeState.getQueueSize();
        buffer[5] = (byte) RuntimeState.getMode();
        buffer[8] = (byte) RuntimeState.getConnCheckTime();
        buffer[9] = 1;
        buffer[13] = ChecksumUtil.checksum(buffer);
        this.sendIntoQueue(buffer);
        // Waveform 100 fires only when the previous waveform value was something else.
        this.restart4GCommand();
    }

    /**
     * Clears each counter in memory and preferences and queues the -32 frame with [9]=2. The start
     * count is cleared last.
     */
    public void resetMachineStatusData() {
        this.clearWorkTime();
        this.clearBrokenNetTimes();
        this.clearInternetTime();
        this.clearOutInternetTime();
        this.clearReset4GModelTimes();
        this.clear4GModelData();
        this.clearStartTimes();
    }

    /**
     * Humidity is one global value, and only positive, changed values are stored. Only the given
     * cabinet is re-sent at once, and other cabinets pick up the new humidity at their next sync.
     */
    public void setCabinetHumidity(int cabinet, int humidity) {
        if (humidity > 0) {
            if (RuntimeState.getHumidity() == humidity) {
                return;
            }

            RuntimeState.setHumidity(humidity);
            PrefsUtil.putInt("cabinet_humidity", humidity);
            this.syncCabinetParameter(cabinet);
        }

    }

    /**
     * Only positive, changed values are stored. The count is used at the next initData, both to
     * size the default list and to limit restored syncs, and the current parameterBean is not
     * resized.
     */
    public void setCabinetNum(int count) {
        if (count > 0) {
            if (count == RuntimeState.getCabinetNum()) {
                return;
            }

            RuntimeState.setCabinetNum(count);
            PrefsUtil.putInt("cabinet_num", count);
        }

    }

    /**
     * Only positive, changed values are stored in RuntimeState and preferences. No frame is sent.
     */
    public void setCabinetPollingNum(int count) {
        if (count > 0) {
            if (count == RuntimeState.getMaxPollingNum()) {
                return;
            }

            RuntimeState.setMaxPollingNum(count);
            PrefsUtil.putInt("cabinet_max_polling_num", count);
        }

    }

    /**
     * Returns 2 while VendingControl reports an active vend, 100 when locked, and otherwise the
     * result of the send, which is 0. Checking the lock here keeps VendingControl from starting a
     * door when nothing would be sent.
     */
    public int openSnackCell(int cabinet, int cell) {
        if (VendingControl.isActive()) {
            return 2;
        } else if (this.machineLocked) {
            return 100;
        } else {
            VendingControl.getInstance().startDoor(cabinet, cell);
            // The cabinet and cell being opened are recorded in RuntimeState before the open frame
            // is queued.
            RuntimeState.setOpeningCabinet(cabinet);
            RuntimeState.setOpeningCell(cell);
            return this.sendSingleCellCommand(cabinet, cell, (byte) 1, -1, (byte) 0, (byte) 0, (byte) 0);
        }
    }

    /**
     * This also sets the open byte, but it does not start VendingControl or record the opening
     * cell the way openSnackCell does.
     */
    public int openEntireCell(int cabinet) {
        return this.sendEntireCellCommand(cabinet, (byte) 1, -1, (byte) 0, (byte) 0, (byte) 0);
    }

    /**
     * The cleanse helpers put 2 (open) or 1 (close) in byte [8].
     */
    public int openCellCleanse(int cabinet, int cell) {
        return this.sendSingleCellCommand(cabinet, cell, (byte) 0, -1, (byte) 2, (byte) 0, (byte) 0);
    }

    public int openEntireCleanse(int cabinet) {
        return this.sendEntireCellCommand(cabinet, (byte) 0, -1, (byte) 2, (byte) 0, (byte) 0);
    }

    public int closeCellCleanse(int cabinet, int cell) {
        return this.sendSingleCellCommand(cabinet, cell, (byte) 0, -1, (byte) 1, (byte) 0, (byte) 0);
    }

    public int closeEntireCleanse(int cabinet) {
        return this.sendEntireCellCommand(cabinet, (byte) 0, -1, (byte) 1, (byte) 0, (byte) 0);
    }

    /**
     * Only key -94 registers the listener, and any other key leaves the current one in place.
     * Passing -94 with null removes it.
     */
    public void setOnFactoryListener(int key, OnFactoryMonitorListener listener) {
        if (-94 == key) {
            this.factoryMonitorListener = listener;
        }

    }

    public boolean getEnableSerial() {
        return RuntimeState.isAutoRefresh();
    }

    /**
     * Stores the flag in RuntimeState and passes it to DeviceManager when one exists. It always
     * returns true.
     */
    public boolean setSerialEnable(boolean enable) {
        RuntimeState.setAutoRefresh(enable);
        if (this.deviceIdManager != null) {
            this.deviceIdManager.setAndroidNoComm(enable);
        }

        return true;
    }

    /**
     * Only 0..255 is accepted, so the value fits one unsigned byte. The value is stored, sent in a
     * -32 frame at [8] and passed to DeviceManager. For example, 200 goes out as byte -56, which
     * is bits 0xC8.
     */
    public void setConnCheckTime(int minutes) {
        if (minutes >= 0 && minutes <= 255) {
            RuntimeState.setConnCheckTime(minutes);
            PrefsUtil.putInt("conn_check_time", minutes);
            byte[] buffer = getDefaultBuffer();
            buffer[2] = -32;
            buffer[4] = (byte) RuntimeState.getQueueSize();
            buffer[5] = (byte) RuntimeState.getMode();
            buffer[8] = (byte) minutes;
            buffer[13] = ChecksumUtil.checksum(buffer);
            this.sendIntoQueue(buffer);
            if (this.deviceIdManager != null) {
                this.deviceIdManager.setNoCommRebootMinutes(minutes);
            }
        }

    }

    public void setOnBanknoteMachineListener(BanknoteMachineListener listener) {
        this.banknoteMachineListener = listener;
    }

    public boolean hasCashMachine() {
        return RuntimeState.hasCashMachine();
    }

    /**
     * In the -29 cash frames, [4] is 1 for receive, 2 for reject, 3 for temporary storage, 4 for
     * forbid and 5 for start.
     */
    public void receiveCash(int cabinet) {
        this.sendCashCommand(cabinet, (byte) 1);
    }

    public void tempStorageCash(int cabinet) {
        this.sendCashCommand(cabinet, (byte) 3);
    }

    /**
     * Counts of 0 or less are ignored. The frame has [5]=1 and the count at [6], and counts above
     * 255 lose their high bits.
     */
    public void changeCoin(int cabinet, int count) {
        if (count <= 0) {
            return;
        }

        byte[] buffer = getDefaultBuffer();
        buffer[2] = -29;
        buffer[3] = (byte) cabinet;
        buffer[5] = 1;
        buffer[6] = (byte) count;
        buffer[13] = ChecksumUtil.checksum(buffer);
        this.sendIntoQueue(buffer);
    }

    public void rejectCash(int cabinet) {
        this.sendCashCommand(cabinet, (byte) 2);
    }

    /**
     * Returns -1 for cabinets 4 and above, -3 when no stored entry exists, and otherwise the
     * cabinet number. Here "work" stores compressor status 0 and "close" stores 1. The board is
     * synced only when the status changes.
     */
    public int cabinetCompressorWork(int cabinet) {
        if (cabinet >= 4) {
            return -1;
        } else {
            if (this.hasCabinetData(cabinet)) {
                if (((CabinetData) this.parameterBean.getData().get(cabinet)).getCompressorStatus() != 0) {
                    ((CabinetData) this.parameterBean.getData().get(cabinet)).setCompressorStatus(0);
                    this.syncCabinetParameter(cabinet);
                }
            } else {
                return -3;
            }

            return cabinet;
        }
    }

    public int cabinetCompressorClose(int cabinet) {
        if (cabinet >= 4) {
            return -1;
        } else {
            if (this.hasCabinetData(cabinet)) {
                if (((CabinetData) this.parameterBean.getData().get(cabinet)).getCompressorStatus() != 1) {
                    ((CabinetData) this.parameterBean.getData().get(cabinet)).setCompressorStatus(1);
                    this.syncCabinetParameter(cabinet);
                }
            } else {
                return -3;
            }

            return cabinet;
        }
    }

    /**
     * Uses the same return codes as the compressor methods. Defog is stored as 0 for close or 1
     * for on, and a sync happens only on change.
     */
    public int cabinetDefogClose(int cabinet) {
        if (cabinet >= 4) {
            return -1;
        } else {
            if (this.hasCabinetData(cabinet)) {
                if (((CabinetData) this.parameterBean.getData().get(cabinet)).getDefogTime() != 0) {
                    ((CabinetData) this.parameterBean.getData().get(cabinet)).setDefogTime(0);
                    this.syncCabinetParameter(cabinet);
                }
            } else {
                return -3;
            }

            return cabinet;
        }
    }

    public int cabinetDefog(int cabinet) {
        if (cabinet >= 4) {
            return -1;
        } else {
            if (this.hasCabinetData(cabinet)) {
                if (((CabinetData) this.parameterBean.getData().get(cabinet)).getDefogTime() != 1) {
                    ((CabinetData) this.parameterBean.getData().get(cabinet)).setDefogTime(1);
                    this.syncCabinetParameter(cabinet);
                }
            } else {
                return -3;
            }

            return cabinet;
        }
    }

    /**
     * Temperatures outside -128..127 return -2 so that the byte cast at [4] keeps the value. For
     * example, setting -5 on cabinet 1 stores -5, syncs and returns 1.
     */
    public int setCabinetTemp(int cabinet, int temperature) {
        if (cabinet >= 4) {
            return -1;
        } else if (temperature <= 127 && temperature >= -128) {
            if (this.hasCabinetData(cabinet)) {
                if (temperature != ((CabinetData) this.parameterBean.getData().get(cabinet)).getTemperature()) {
                    ((CabinetData) this.parameterBean.getData().get(cabinet)).setTemperature(temperature);
                    this.syncCabinetParameter(cabinet);
                }
            } else {
                return -3;
            }

            return cabinet;
        } else {
            return -2;
        }
    }

    /**
     * Temperatures below 25 return 2 and send nothing. Otherwise it sends the temperature at [7]
     * with heat byte 2, the same heat value that openCellHeat uses.
     */
    public int setCellTemp(int cabinet, int cell, int temperature) {
        if (temperature >= 25) {
            return this.sendSingleCellCommand(cabinet, cell, (byte) 0, temperature, (byte) 0, (byte) 0, (byte) 2);
        } else {
            return 2;
        }
    }

    /**
     * Accepts levels 0..10 and returns -2 for anything else. The -48 light commands clamp to 0..8
     * instead.
     */
    public int setLightLevel(int cabinet, int level) {
        if (cabinet >= 4) {
            return -1;
        } else if (level <= 10 && level >= 0) {
            if (this.hasCabinetData(cabinet)) {
                if (level != ((CabinetData) this.parameterBean.getData().get(cabinet)).getLigthLevel()) {
                    ((CabinetData) this.parameterBean.getData().get(cabinet)).setLigthLevel(level);
                    this.syncCabinetParameter(cabinet);
                }
            } else {
                return -3;
            }

            return cabinet;
        } else {
            return -2;
        }
    }

    /**
     * The motor current setters have no range check. The byte cast in syncCabinetParameter keeps
     * only the low 8 bits, so 300 is sent as 44.
     */
    public int setMotorWorkCurrent(int cabinet, int current) {
        if (cabinet >= 4) {
            return -1;
        } else {
            if (this.hasCabinetData(cabinet)) {
                if (current != ((CabinetData) this.parameterBean.getData().get(cabinet)).getWorkCurrent()) {
                    ((CabinetData) this.parameterBean.getData().get(cabinet)).setWorkCurrent(current);
                    this.syncCabinetParameter(cabinet);
                }
            } else {
                return -3;
            }

            return cabinet;
        }
    }

    public int setMotorStallCurrent(int cabinet, int current) {
        if (cabinet >= 4) {
            return -1;
        } else {
            if (this.hasCabinetData(cabinet)) {
                if (current != ((CabinetData) this.parameterBean.getData().get(cabinet)).getStallCurrent()) {
                    ((CabinetData) this.parameterBean.getData().get(cabinet)).setStallCurrent(current);
                    this.syncCabinetParameter(cabinet);
                }
            } else {
                return -3;
            }

            return cabinet;
        }
    }

    public int setMotorIdleCurrent(int cabinet, int current) {
        if (cabinet >= 4) {
            return -1;
        } else {
            if (this.hasCabinetData(cabinet)) {
                if (current != ((CabinetData) this.parameterBean.getData().get(cabinet)).getIdleCurrent()) {
                    ((CabinetData) this.parameterBean.getData().get(cabinet)).setIdleCurrent(current);
                    this.syncCabinetParameter(cabinet);
                }
            } else {
                return -3;
            }

            return cabinet;
        }
    }

    /**
     * Checks the light level first, then the temperature and then the defog value, returning -2 at
     * the first failure. Otherwise it returns 0 after queuing one -30 frame.
     */
    public int setAllCabinetParameter(int temperature, int defogTime, int lightLevel) {
        if (lightLevel <= 10 && lightLevel >= 0) {
            if (temperature > 127 || temperature < -128) {
                return -2;
            }

            if (defogTime != 1 && defogTime != 0) {
                return -2;
            }

            // Stored values are updated only when at least four entries exist. Otherwise the frame
            // is still sent, but nothing is stored.
            if (this.hasCabinetData(3)) {
                try {
                    for (CabinetData data : (List<CabinetData>) this.parameterBean.getData()) {
                        data.setTemperature(temperature);
                        data.setDefogTime(defogTime);
                        data.setLigthLevel(lightLevel);
                    }

                    PrefsUtil.putString("parameterCabinet", serialize(this.parameterBean));
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }

            byte[] buffer = getDefaultBuffer();
            buffer[2] = -30;
            // The cabinet byte is -1 (0xFF). The frame carries only temperature, defog and light
            // level, leaving humidity, compressor and currents at 0.
            buffer[3] = -1;
            buffer[4] = (byte) temperature;
            buffer[5] = (byte) defogTime;
            buffer[6] = (byte) lightLevel;
            buffer[13] = ChecksumUtil.checksum(buffer);
            this.sendIntoQueue(buffer);
            return 0;
        } else {
            return -2;
        }
    }

    public void setNetworkStatusListener(NetworkStatusListener listener) {
        this.networkStatusListener = listener;
    }

    /**
     * The parser gets the listener only if it already exists at the time of this call.
     */
    public void setOnAywCabinetListener(OnAywCabinetListener listener) {
        if (this.statusReporter != null) {
            this.statusReporter.setCabinetListener(listener);
        }

        this.cabinetListener = listener;
        // The cached id is replayed at once. This replay does not check machineLocked, unlike
        // notifyDeviceId.
        if (this.cabinetListener != null && !HexUtil.isEmpty(this.deviceIdStr)) {
            this.cabinetListener.onDeviceIdListener(this.deviceIdStr);
        }

    }

    public void setOnDeviceLocationListener(DeviceLocationListener listener) {
        this.deviceLocationListener = listener;
    }

    /**
     * Opens by baud rate only through autoOpen. The path is not passed.
     */
    private void openSerialPort(int baudRate) {
        this.serialPort = new SerialPort();
        this.serialPort.autoOpen(baudRate, this.serialPortListener);
    }

    public int getInternetTime() {
        return CommandSender.getInternetTime();
    }

    /**
     * Each clear method zeroes the in-memory counter and its preference key, so the value stays at
     * zero after the next initData.
     */
    public void clearInternetTime() {
        CommandSender.setInternetTime(0);
        PrefsUtil.putInt("machine_status_internet", 0);
    }

    public int getOutInternetTime() {
        return CommandSender.getOutInternetTime();
    }

    public void clearOutInternetTime() {
        CommandSender.setOutInternetTime(0);
        PrefsUtil.putInt("machine_status_out_internet", 0);
    }

    public int getRest4GModelTimes() {
        return CommandSender.getReset4GTimes();
    }

    public void clearReset4GModelTimes() {
        CommandSender.setReset4GTimes(0);
        PrefsUtil.putInt("machine_status_reset_4g", 0);
    }

    public int getBrokenNetTimes() {
        return CommandSender.getBrokenNetTimes();
    }

    public void clearBrokenNetTimes() {
        CommandSender.setBrokenNetTimes(0);
        PrefsUtil.putInt("machine_status_broken_net", 0);
    }

    public int getMachineStartTimes() {
        return CommandSender.getStartTimes();
    }

    public int getMachineWorkTime() {
        return CommandSender.getWorkTime();
    }

    public void clearWorkTime() {
        CommandSender.setWorkTime(0);
        PrefsUtil.putInt("machine_status_work_time", 0);
    }

    /**
     * The flag is inverted. Passing true tells CrashHandler not to keep the waveform output.
     */
    public void setExecptionOutputWavnform(boolean enable) {
        CrashHandler handler = CrashHandler.getInstance();
        if (handler != null) {
            handler.setKeepWaveformOutput(!enable);
        }

    }

    private static int defaultResult() {
        return 0;
    }

    private static int getCell(int cabinet, int cell) {
        return HardwareControlService.getInstance().getCell(cabinet, cell);
    }

    private static String getCellOpenMessage(int cell) {
        return HardwareControlService.getInstance().getCellOpenMessage(cell);
    }

    /**
     * Reads the vend command from VendingControl, resets VendingControl and the idle count, and
     * then reports. The hardware listener gets the mapped cell index and message, and the
     * cell-open listener gets the raw cabinet and cell.
     */
    public final void finishCellOpen(int cabinet, int cell, boolean success) {
        SerialPortCommand command = VendingControl.getInstance().getCommand(cabinet, cell);
        VendingControl.reset();
        this.idleTickCount = 0;
        if (this.hardwareEventListener != null) {
            int cellIndex = HardwareControlService.getInstance().getCell(cabinet, cell);
            this.hardwareEventListener.onCommandResult(cellIndex, success, HardwareControlService.getInstance()
                    .getCellControlMessage(cellIndex, command));
        }

        if (this.cellOpenListener != null) {
            this.cellOpenListener.onCellOpenFinish(cabinet, cell, success);
        }

    }

    /**
     * Builds DeviceManager from the context and the stored port path and attaches the power,
     * report and retry handlers. It then reads the device id and sends it to the receive listener
     * and the cabinet listener, each only when the machine is unlocked and the id is non-empty.
     */
    private void initDeviceManager(int index) {
        this.deviceIdManager = new DeviceManager(this.contextField, this.portPathStr);
        if (this.deviceIdManager != null) {
            this.deviceIdManager.powerListener = new PowerStateHandler(this);
            this.deviceIdManager.setReportListener(new DeviceIdReportHandler(this));
            this.deviceIdManager.setRetryListener(new ReportFailHandler(this));
            this.deviceIdStr = this.deviceIdManager.getDeviceId();
            if (this.receiveDataListener != null && !this.machineLocked && !HexUtil
                    .isEmpty(this.deviceIdStr)) {
                this.receiveDataListener.onDeviceIDListener(this.deviceIdStr);
            }

            this.notifyDeviceId(this.deviceIdStr);
        }

        if (this.deviceIdManager != null) {
            // Passes the current lock flag to the manager.
            this.deviceIdManager.setEnabled(this.machineLocked);
        }

    }

    /**
     * The forwarder is attached to the parser only if the parser exists when this is called.
     * Setting a listener later does not attach it.
     */
    public final void setOnCellOpenListener(CellOpenListener listener) {
        this.cellOpenListener = listener;
        if (this.statusReporter != null) {
            this.statusReporter.setCellEventListener(new CellOpenForwarder(this));
        }

    }

    /**
     * Stores the listener for finishCellOpen and also hands it to the parser when one exists.
     */
    public final void setOnHardwareEventListener(HardwareControlService.OnHardwareEventListener listener) {
        this.hardwareEventListener = listener;
        if (this.statusReporter != null) {
            this.statusReporter.setHardwareListener(listener);
        }

    }

    private int sendCellLightColor(int cabinet, int cell, int red, int green, int blue) {
        byte[] buffer = getDefaultBuffer();
        buffer[2] = -77;
        buffer[3] = (byte) cabinet;
        buffer[4] = (byte) cell;
        buffer[5] = (byte) red;
        buffer[6] = (byte) green;
        buffer[7] = (byte) blue;
        buffer[13] = ChecksumUtil.checksum(buffer);
        this.sendIntoQueue(buffer);
        return 0;
    }

    // Writes the value to the hardware watchdog device, if present.
    static boolean writeWatchdog(int value) {
        // Returns false when the device file is missing or the write fails. An error while closing
        // is printed but does not change the result.
        File file = new File("/dev/tb_wdg");
        if (!file.exists()) {
            return false;
        } else {
            boolean written = true;
            OutputStream stream = null;

            try {
                stream = new FileOutputStream(file);
                // The value is written as decimal text in the platform default charset, so 30 is
                // written as the two characters "30".
                stream.write(String.valueOf(value).getBytes());
                stream.flush();
            } catch (Exception exception) {
                written = false;
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

            }

            return written;
        }
    }

    @Override
    public final void onReportRequest() {
        // Without a DeviceManager, the request is ignored.
        if (this.deviceIdManager != null) {
            this.deviceIdManager.uploadDeviceInfo();
        }
    }

    @Override
    public final void onOpeningCell(int cabinet, int cell) {
        if (this.receiveDataListener != null && !this.machineLocked) {
            this.receiveDataListener.onOpenningCellListener(cabinet, cell);
        }
    }

    /**
     * These parser callbacks forward only when a receive listener is set and the machine is
     * unlocked.
     */
    @Override
    public final void onCabinetStatus(int cabinet, Map data, int status) {
        if (this.receiveDataListener != null && !this.machineLocked) {
            this.receiveDataListener.onParseCabinetData(cabinet, data, status);
        }
    }

    @Override
    public final void onMessage(String json) {
        // Every message is logged, including those dropped because of the lock.
        FileLogger.logIfEnabled(this.logTag, "onParseData strJson = " + json + " --- m_bLock = " + this.machineLocked);
        if (this.receiveDataListener != null && !this.machineLocked) {
            this.receiveDataListener.onReceiveData(json);
        }
    }

    /**
     * The counter counts frames sent since the last frame received, while state 19 is not yet
     * reported. The 20th unanswered send reports state 19.
     * onFrame sets the counter back to 0.
     */
    @Override
    public final void onSendBuffer(byte[] buffer) {
        // Every outgoing frame is logged as hex, even while locked.
        FileLogger.logIfEnabled(logTag, "onSendBuffer --- buffer = " + HexUtil.toHexString(buffer));
        if (this.factoryMonitorListener != null && !machineLocked) {
            this.factoryMonitorListener.onSendBuffer(buffer);
        }

        // Counting stops once state 19 is reported, so the counter cannot grow further until a
        // frame arrives.
        if (this.statusReporter != null && this.machineState != 19) {
            ++this.noResponseCounter;
            if (this.noResponseCounter >= 20) {
                this.statusReporter.updateErrorState(0, 0, 19);
                this.machineState = 19;
            }
        }

    }

    /**
     * The swipe and cash-machine callbacks forward whenever a listener is set, without checking
     * machineLocked.
     */
    @Override
    public final void onCardId(int type, String data) {
        if (this.swipeListener != null) {
            this.swipeListener.onSwipeListener(type, data);
        }

    }

    @Override
    public final void onCashReceive(int cabinet, int amount) {
        if (this.banknoteMachineListener != null) {
            this.banknoteMachineListener.onCashReceiveListener(cabinet, amount);
        }

    }

    @Override
    public final void onCashStorageSuccess(int cabinet, int amount) {
        if (this.banknoteMachineListener != null) {
            this.banknoteMachineListener.onCashStorageSuccessListener(cabinet, amount);
        }

    }

    @Override
    public final void onCashStorageFail(int cabinet, int amount) {
        if (this.banknoteMachineListener != null) {
            this.banknoteMachineListener.onCashStorageFailListener(cabinet, amount);
        }

    }

    @Override
    public final void onCashEnableStatus(int cabinet, int status) {
        if (this.banknoteMachineListener != null) {
            this.banknoteMachineListener.onCashEnableStatusListener(cabinet, status);
        }

    }

    @Override
    public final void onCoinStatus(int cabinet, int status, int count) {
        if (this.banknoteMachineListener != null) {
            this.banknoteMachineListener.onCoinStatusListener(cabinet, status, count);
        }
    }

    /**
     * Coin counts reach the listener only while RuntimeState.isCoinEnabled() is set by startCoin or
     * startCashCoin. Otherwise coins are disabled again and changeCoin(0, 1) is queued. Without a
     * listener, nothing happens.
     */
    @Override
    public final void onCoinReceiveNum(int cabinet, int count) {
        if (this.banknoteMachineListener != null) {
            if (RuntimeState.isCoinEnabled()) {
                this.banknoteMachineListener.onCoinReceiveNumListener(cabinet, count);
            } else {
                // Sends forbidCoin(0) and changeCoin(0, 1) to cabinet 0 whatever cabinet reported
                // the coins.
                this.forbidCoin(0);
                this.changeCoin(0, 1);
            }
        }

    }

    @Override
    public final void onCashError(int code, String message) {
        if (this.banknoteMachineListener != null) {
            this.banknoteMachineListener.onCashErrorListener(code, message);
        }

    }

    /**
     * A reply resets the no-response counter and reports state 0, once, when the last reported
     * state was 19.
     */
    @Override
    public final void onFrame(byte[] buffer) {
        // The factory monitor sees incoming frames only while unlocked.
        if (this.factoryMonitorListener != null && !this.machineLocked) {
            this.factoryMonitorListener.onReceiveBuffer(buffer);
        }

        // Any received frame counts as a response, whatever its content.
        this.noResponseCounter = 0;
        if (this.statusReporter != null && 19 == this.machineState) {
            this.statusReporter.updateErrorState(0, 0, 0);
            this.machineState = 0;
        }

    }

    @Override
    public final void onOpenCellFail(int cabinet, int cell, int code) {
        if (this.receiveDataListener != null && !this.machineLocked) {
            this.receiveDataListener.onOpenCellFailListener(cabinet, cell, code);
        }

    }

    @Override
    public final void onOpenCellSuccess(int cabinet, int cell, int code) {
        if (this.receiveDataListener != null && !this.machineLocked) {
            this.receiveDataListener.onOpenCellSuccessListener(cabinet, cell, code);
        }

    }

    /**
     * Every command in this class passes through here. A frame is dropped without notice when
     * there is no sender, when the buffer is null or when the machine is locked.
     */
    private void sendIntoQueue(byte[] buffer) {
        if (this.commandSender != null && buffer != null && !this.machineLocked) {
            this.commandSender.enqueue(buffer);
        }

    }

    /**
     * Queues a -48 frame with [8]=1 and the value at [9].
     */
    public void setCabinetLightBox(int cabinet, int value) {
        byte[] buffer = getDefaultBuffer();
        buffer[2] = -48;
        buffer[3] = (byte) cabinet;
        buffer[8] = 1;
        buffer[9] = (byte) value;
        buffer[13] = ChecksumUtil.checksum(buffer);
        this.sendIntoQueue(buffer);
    }

    /**
     * Queues a -48 frame with the light number at [4], the clamped level at [7] and the value at
     * [10], leaving [8] at 0.
     */
    public void setCabinetLight(int cabinet, int light, int level, int value) {
        byte[] buffer = getDefaultBuffer();
        buffer[2] = -48;
        buffer[3] = (byte) cabinet;
        buffer[4] = (byte) light;
        buffer[7] = (byte) clampLightLevel(level);
        buffer[10] = (byte) value;
        buffer[13] = ChecksumUtil.checksum(buffer);
        this.sendIntoQueue(buffer);
    }

    // 16-byte frame: header 0xAA 0x55, checksum at [13], trailer 0xC3 0x3C.
    private static byte[] getDefaultBuffer() {
        // A new array is made on each call, so frames never share state. Bytes [2] through [12]
        // start at 0.
        byte[] buffer = new byte[16];
        buffer[0] = -86;
        buffer[1] = 85;
        buffer[14] = -61;
        buffer[15] = 60;
        return buffer;
    }

    /**
     * True only when the list has more than cabinet entries. For example, a list of size 2 accepts
     * cabinets 0 and 1.
     */
    private boolean hasCabinetData(int cabinet) {
        return this.parameterBean == null ? false : (this.parameterBean.getData() == null ? false : this.parameterBean.getData().size() > cabinet);
    }

    /**
     * Sends one cabinet's full parameter set in a -30 frame. It uses the stored entry when
     * present, or fixed defaults matching initData, and then writes the values back and saves the
     * whole bean.
     */
    private void syncCabinetParameter(int cabinet) {
        int temperature;
        int lightLevel;
        int defogTime;
        int idleCurrent;
        int workCurrent;
        int stallCurrent;
        int compressorStatus;
        if (this.hasCabinetData(cabinet)) {
            temperature = ((CabinetData) this.parameterBean.getData().get(cabinet)).getTemperature();
            lightLevel = ((CabinetData) this.parameterBean.getData().get(cabinet)).getLigthLevel();
            defogTime = ((CabinetData) this.parameterBean.getData().get(cabinet)).getDefogTime();
            idleCurrent = ((CabinetData) this.parameterBean.getData().get(cabinet)).getIdleCurrent();
            workCurrent = ((CabinetData) this.parameterBean.getData().get(cabinet)).getWorkCurrent();
            stallCurrent = ((CabinetData) this.parameterBean.getData().get(cabinet)).getStallCurrent();
            compressorStatus = ((CabinetData) this.parameterBean.getData().get(cabinet)).getCompressorStatus();
        } else {
            // These defaults equal the ones initData creates. They are used only for the frame
            // when the cabinet has no stored entry, and nothing is saved for it.
            temperature = 20;
            stallCurrent = 250;
            lightLevel = 3;
            defogTime = 0;
            idleCurrent = 10;
            workCurrent = 60;
            compressorStatus = 0;
        }

        byte[] buffer = getDefaultBuffer();
        buffer[2] = -30;
        buffer[3] = (byte) cabinet;
        buffer[4] = (byte) temperature;
        buffer[5] = (byte) defogTime;
        buffer[6] = (byte) lightLevel;
        // Humidity comes from RuntimeState and is the same value for every cabinet.
        buffer[8] = (byte) RuntimeState.getHumidity();
        buffer[9] = (byte) compressorStatus;
        buffer[10] = (byte) idleCurrent;
        buffer[11] = (byte) workCurrent;
        // A stall current of 250 is cast to byte -6, whose bits 0xFA still carry 250 to the board.
        buffer[12] = (byte) stallCurrent;
        buffer[13] = ChecksumUtil.checksum(buffer);
        this.sendIntoQueue(buffer);
        // Storing the values just read changes nothing for an existing entry. The point of this
        // block is the save below, which persists any change a setter made.
        if (this.parameterBean != null && cabinet < this.parameterBean.getData().size()) {
            ((CabinetData) this.parameterBean.getData().get(cabinet)).setTemperature(temperature);
            ((CabinetData) this.parameterBean.getData().get(cabinet)).setDefogTime(defogTime);
            ((CabinetData) this.parameterBean.getData().get(cabinet)).setLigthLevel(lightLevel);
            ((CabinetData) this.parameterBean.getData().get(cabinet)).setCompressorStatus(compressorStatus);
            ((CabinetData) this.parameterBean.getData().get(cabinet))
                    .setIdleCurrent(idleCurrent);
            ((CabinetData) this.parameterBean.getData().get(cabinet)).setWorkCurrent(workCurrent);
            ((CabinetData) this.parameterBean.getData().get(cabinet)).setStallCurrent(stallCurrent);

            try {
                PrefsUtil.putString("parameterCabinet", serialize(this.parameterBean));
            } catch (IOException exception) {
                exception.printStackTrace();
            }

        }
    }

    /**
     * Queues a -29 frame with only the state at [5]. [4] stays 0, so no cash command is mixed in.
     */
    private void sendCoinCommand(int cabinet, byte state) {
        byte[] buffer = getDefaultBuffer();
        buffer[2] = -29;
        buffer[3] = (byte) cabinet;
        buffer[5] = state;
        buffer[13] = ChecksumUtil.checksum(buffer);
        this.sendIntoQueue(buffer);
    }

    /**
     * Throws unless Build.USER is "builder" or the SDK level is above 26.
     */
    public void initSerial(Context context, String path, int deviceIndex, int baudRate, int reserved,
                           OnReceiveDataListener listener) {
        if (!"builder".equals(Build.USER) && Build.VERSION.SDK_INT <= 26) {
            throw new RuntimeException("Please contact factory!!!");
        } else {
            // The listener is set before initialisation, so initDeviceManager can send it the
            // device id. It is replaced even when initialisation then returns early.
            this.receiveDataListener = listener;
            this.initSerialInternal(context, path, deviceIndex, baudRate, reserved);
        }
    }

    /**
     * This overload skips the contextField guard, so every call opens a new port at a fixed 4800
     * baud, after closing the port of an earlier call. initData and the 5-minute connection check
     * run only while connCheckStartedInit is false. Any exception is printed and the instance is
     * left half set up.
     */
    public void initSerial(Context context, String path) {
        if (this.serialPort != null) {
            this.closeSerial();
        }
        this.contextField = context;
        appContext = context;

        try {
            this.serialPort = new SerialPort();
            this.serialPort.openPort(path, 4800, this.serialPortListener);
            // Here initDeviceManager runs before initData, so the device id is reported before the
            // saved lock state is loaded. portPathStr is not set in this overload, so
            // DeviceManager gets the path from an earlier call or the initial empty value.
            this.initDeviceManager(2);
            this.scheduleStartTask();
            if (!this.connCheckStartedInit) {
                this.initData();
                this.setConnCheckTime(5);
                this.connCheckStartedInit = true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Uses device index 0 and 4800 baud.
     */
    public void initSerial(Context context, String path, int reserved) {
        this.initSerialInternal(context, path, 0, 4800, reserved);
    }

    public void initSerial(Context context, String path, int deviceIndex, int baudRate, int reserved) {
        this.initSerialInternal(context, path, deviceIndex, baudRate, reserved);
    }

    /**
     * Only the first call with a non-null context gets past the guard; closeSerial clears
     * contextField, so these overloads open the port again after closeSerial. initData runs
     * before initDeviceManager so the saved lock state is loaded before the device id is sent to
     * listeners, and portPathStr is set before DeviceManager is built with it.
     */
    private void initSerialInternal(Context context, String path, int deviceIndex, int baudRate, int reserved) {
        if (this.contextField != null) {
            return;
        }

        this.contextField = context;
        appContext = context;
        // The crash handler is set up before the port is opened.
        CrashHandler.getInstance().init(context);
        // Requests waveform 500 first. The request fires only when 500 was not already the last
        // waveform value.
        this.connectNormalCommand();
        this.portPathStr = path;
        this.serialPort = new SerialPort();
        // autoOpen takes only the baud rate. The stored path reaches DeviceManager but not the
        // port.
        this.serialPort.autoOpen(baudRate, this.serialPortListener);
        this.initData();
        this.initDeviceManager(deviceIndex);
        this.scheduleStartTask();
    }

    /**
     * setConnCheckTime(0) comes first because its frame can only be queued while commandSender is
     * still running; it also stores 0 under "conn_check_time". Clearing connCheckStartedInit lets
     * initSerial(Context, String) run initData again, and clearing contextField lets the other
     * initSerial overloads open the port again. serialPort is cleared, so the two-argument
     * initSerial closes only a port that is still open.
     */
    public final void closeSerial() {
        this.setConnCheckTime(0);
        if (this.commandSender != null) {
            this.commandSender.stopSending();
        }

        if (this.statusReporter != null) {
            this.statusReporter.stopReader();
        }

        // Polling stops before the port streams close.
        this.cancelPolling();
        if (this.serialPort != null) {
            this.serialPort.closeStreams();
            this.serialPort = null;
        }

        this.connCheckStartedInit = false;
        this.contextField = null;
    }

    /**
     * [5] carries the coin flag from RuntimeState.isCoinEnabled(), so a cash frame sent after
     * startCoin also has [5]=1.
     */
    private void sendCashCommand(int cabinet, byte command) {
        byte[] buffer = getDefaultBuffer();
        buffer[2] = -29;
        buffer[3] = (byte) cabinet;
        buffer[4] = command;
        buffer[5] = RuntimeState.isCoinEnabled() ? (byte) 1 : (byte) 0;
        buffer[13] = ChecksumUtil.checksum(buffer);
        this.sendIntoQueue(buffer);
    }
}
