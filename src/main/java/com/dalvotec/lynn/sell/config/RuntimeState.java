/*
 * Keeps the machine's live runtime values in static fields shared across the whole process, each
 * with a static getter and setter. Public accessors cover values that other code sets and reads,
 * such as the cabinet and cell being opened, polling count, cabinet count, queue size, mode,
 * humidity and the coin and cash flags. Hardware states, codes and limits have only private
 * accessors, so nothing outside this class can change them. resetState clears the in-progress
 * opening between operations, and there is no locking: each access is a single read or write of
 * one field.
 */
package com.dalvotec.lynn.sell.config;

/**
 * 运行时数据存放
 */
public final class RuntimeState {

    /**
     * Starts false, like every boolean here without an initializer; autoRefresh is the only one
     * that starts true.
     */
    private static boolean coinEnabled;
    private static boolean autoRefresh = true;
    /**
     * Starts at 50 and keeps that value until setHumidity is called; the setter stores any int
     * without a check.
     */
    private static int humidity = 50;
    private static int maxPollingNum = 3;


    private static int pendingCount;
    /**
     * Both start at 0 and go back to 0 on resetState, so a read of 0 follows either startup or a
     * resetState call, unless a caller stored 0 itself.
     */
    private static int openingCabinet;
    private static int openingCell;

    /**
     * doorState and the hardware states after it, through stockState, start at 0 and have only
     * private accessors, so they can be neither read nor written from outside this class.
     */
    private static int doorState;

    private static int lightState;
    private static boolean cashEnabled;
    private static boolean hasCashMachine;


    private static int heatState;

    private static int disinfectState;

    /**
     * Readable from outside through getCabinetTemp, but only this class can write it.
     */
    private static int cabinetTemp = 0;



    private static int sensorState;

    /**
     * Stored as a float and set only through setMcuVersion; it reads 0.0 until then.
     */
    private static float mcuVersion;


    /**
     * Starts at 4 and is replaced through setCabinetNum; in the same way queueSize starts at 4 and
     * mode at 1.
     */
    private static int cabinetNum = 4;

    private static int queueSize = 4;

    private static int mode = 1;

    /**
     * Default of 5; setConnCheckTime stores a new value without a range check.
     */
    private static int connCheckTime = 5;


    private static int durationO = 0;

    private static int delayT = 0;
    /**
     * Set back to false by resetState and resetBusy; no method in this class sets it true.
     */
    private static boolean busy = false;

    private static int fanState;

    private static int tempState;

    private static int motorState;

    private static int stockState;

    private static int limitX = 0;


    /**
     * statusCode and errorCode start at 0 and, like limitX, limitY and counterN, are reachable
     * only through private accessors.
     */
    private static int statusCode = 0;
    private static int errorCode = 0;

    private static int limitY = 0;

    private static int counterN = 0;

    private static void setDoorState(int doorState) {
        RuntimeState.doorState = doorState;
    }

    private static int getDoorState() {
        return RuntimeState.doorState;
    }


    /**
     * The only public access to cabinetTemp; it reads 0 until the private setCabinetTemp runs.
     */
    public static int getCabinetTemp() {
        return RuntimeState.cabinetTemp;
    }

    private static void setHeatState(int heatState) {
        RuntimeState.heatState = heatState;
    }

    private static int getHeatState() {
        return RuntimeState.heatState;
    }

    private static void setLightState(int lightState) {
        RuntimeState.lightState = lightState;
    }

    private static int getLightState() {
        return RuntimeState.lightState;
    }

    private static void setDisinfectState(int disinfectState) {
        RuntimeState.disinfectState = disinfectState;
    }

    private static int getDisinfectState() {
        return RuntimeState.disinfectState;
    }

    private static void setSensorState(int sensorState) {
        RuntimeState.sensorState = sensorState;
    }

    private static int getSensorState() {
        return RuntimeState.sensorState;
    }


    private static void setFanState(int fanState) {
        RuntimeState.fanState = fanState;
    }

    private static int getFanState() {
        return RuntimeState.fanState;
    }

    private static void setTempState(int tempState) {
        RuntimeState.tempState = tempState;
    }

    private static int getTempState() {
        return RuntimeState.tempState;
    }

    private static void setMotorState(int motorState) {
        RuntimeState.motorState = motorState;
    }

    private static int getMotorState() {
        return RuntimeState.motorState;
    }

    private static void setStockState(int stockState) {
        RuntimeState.stockState = stockState;
    }

    private static int getStockState() {
        return RuntimeState.stockState;
    }


    private static void setLimitX(int limitX) {
        RuntimeState.limitX = limitX;
    }

    private static int getLimitX() {
        return RuntimeState.limitX;
    }

    private static void setStatusCode(int statusCode) {
        RuntimeState.statusCode = statusCode;
    }

    private static int getStatusCode() {
        return RuntimeState.statusCode;
    }


    private static void setErrorCode(int errorCode) {
        RuntimeState.errorCode = errorCode;
    }

    private static int getErrorCode() {
        return RuntimeState.errorCode;
    }

    private static void setLimitY(int limitY) {
        RuntimeState.limitY = limitY;
    }

    private static int getLimitY() {
        return RuntimeState.limitY;
    }


    private static void setCounterN(int counterN) {
        RuntimeState.counterN = counterN;
    }

    private static int getCounterN() {
        return RuntimeState.counterN;
    }

    private static void setDurationO(int durationO) {
        RuntimeState.durationO = durationO;
    }

    private static int getDurationO() {
        return RuntimeState.durationO;
    }

    private static void setDelayT(int delayT) {
        RuntimeState.delayT = delayT;
    }

    private static int getDelayT() {
        return RuntimeState.delayT;
    }

    private static boolean isBusy() {
        return RuntimeState.busy;
    }

    /**
     * Stores false whatever the argument is, so resetBusy(true) also clears the flag.
     */
    private static void resetBusy(boolean busy) {
        RuntimeState.busy = false;
    }

    /**
     * Accepts any value, including 0 or a negative, with no check; the default of 3 holds until
     * this is called.
     */
    public static void setMaxPollingNum(int maxPollingNum) {
        RuntimeState.maxPollingNum = maxPollingNum;
    }

    /**
     * Clears only busy, openingCabinet and openingCell; pendingCount, the hardware states and every
     * limit keep their values.
     */
    public static void resetState() {
        RuntimeState.busy = false;
        RuntimeState.openingCabinet = 0;
        RuntimeState.openingCell = 0;
    }

    public static boolean isCoinEnabled() {
        return RuntimeState.coinEnabled;
    }

    public static void setCoinEnabled(boolean coinEnabled) {
        RuntimeState.coinEnabled = coinEnabled;
    }


    /**
     * Like the other public setters, this does no range check, so a caller may set a negative
     * cell.
     */
    public static void setOpeningCell(int openingCell) {
        RuntimeState.openingCell = openingCell;
    }

    public static int getOpeningCell() {
        return RuntimeState.openingCell;
    }


    public static int getHumidity() {
        return RuntimeState.humidity;
    }

    public static void setHumidity(int humidity) {
        RuntimeState.humidity = humidity;
    }

    public static void setOpeningCabinet(int openingCabinet) {
        RuntimeState.openingCabinet = openingCabinet;
    }

    public static int getOpeningCabinet() {
        return RuntimeState.openingCabinet;
    }

    public static boolean isAutoRefresh() {
        return RuntimeState.autoRefresh;
    }

    public static void setAutoRefresh(boolean autoRefresh) {
        RuntimeState.autoRefresh = autoRefresh;
    }

    public static void setMcuVersion(float mcuVersion) {
        RuntimeState.mcuVersion = mcuVersion;
    }

    public static float getMcuVersion() {
        return RuntimeState.mcuVersion;
    }

    public static int getMaxPollingNum() {
        return RuntimeState.maxPollingNum;
    }

    public static void setCabinetNum(int cabinetNum) {
        RuntimeState.cabinetNum = cabinetNum;
    }

    public static int getCabinetNum() {
        return RuntimeState.cabinetNum;
    }

    public static void setQueueSize(int queueSize) {
        RuntimeState.queueSize = queueSize;
    }

    public static int getQueueSize() {
        return RuntimeState.queueSize;
    }

    public static void setConnCheckTime(int connCheckTime) {
        RuntimeState.connCheckTime = connCheckTime;
    }

    public static int getConnCheckTime() {
        return RuntimeState.connCheckTime;
    }


    /**
     * The setter is public but isCashEnabled is private, so only this class can read the flag
     * back.
     */
    public static void setCashEnabled(boolean cashEnabled) {
        RuntimeState.cashEnabled = cashEnabled;
    }

    private static boolean isCashEnabled() {
        return RuntimeState.cashEnabled;
    }


    /**
     * Independent of cashEnabled: the two flags are stored and read separately, and setting one
     * never changes the other.
     */
    public static void setHasCashMachine(boolean hasCashMachine) {
        RuntimeState.hasCashMachine = hasCashMachine;
    }

    public static boolean hasCashMachine() {
        return RuntimeState.hasCashMachine;
    }


    /**
     * Any int is stored; getMode returns exactly what was last set, or 1 before any call.
     */
    public static void setMode(int mode) {
        RuntimeState.mode = mode;
    }

    public static int getMode() {
        return RuntimeState.mode;
    }



    private static void setCabinetTemp(int cabinetTemp) {
        RuntimeState.cabinetTemp = cabinetTemp;
    }


}
