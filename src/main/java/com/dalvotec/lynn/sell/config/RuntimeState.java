package com.dalvotec.lynn.sell.config;

/**
 * 运行时数据存放
 */
public final class RuntimeState {

    /**
     * All state is static, so one copy is shared by the whole process. Fields without an
     * initializer start at 0, false or 0.0f.
     */
    private static boolean enabledZ;
    private static boolean autoRefresh = true;
    private static int maxItems = 50;
    private static int retryCount = 3;


    /**
     * No accessor in this class reads or writes pendingCount, and resetState leaves it as it is.
     */
    private static int pendingCount;
    private static int activeCount;
    private static int failureCount;

    private static int doorState;

    private static int lightState;
    private static boolean lightEnabled;
    private static boolean heatEnabled;


    private static int heatState;

    private static int disinfectState;

    /**
     * Readable from outside through getSequence, but only this class can write it.
     */
    private static int sequence = 0;



    private static int sensorState;

    private static float scaleFactor;


    private static int pollLimit = 4;

    private static int queueSize = 4;

    private static int mode = 1;

    private static int ackTimeout = 5;


    private static int durationO = 0;

    private static int delayT = 0;
    /**
     * Only resetState and resetBusy change busy, and both set it to false.
     */
    private static boolean busy = false;

    private static int fanState;

    private static int tempState;

    private static int motorState;

    private static int stockState;

    private static int limitX = 0;


    private static int statusCode = 0;
    private static int errorCode = 0;

    private static int limitY = 0;

    private static int counterN = 0;

    /**
     * The private accessors from here on are reachable only inside this class.
     */
    private static void setDoorState(int doorState) {
        RuntimeState.doorState = doorState;
    }

    private static int getDoorState() {
        return RuntimeState.doorState;
    }


    public static int getSequence() {
        return RuntimeState.sequence;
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

    private static void resetBusy(boolean busy) {
        RuntimeState.busy = false;
    }

    /**
     * Stores any value as given; zero and negative counts are not rejected.
     */
    public static void setRetryCount(int retryCount) {
        RuntimeState.retryCount = retryCount;
    }

    /**
     * Clears only busy, activeCount and failureCount; pendingCount, the hardware states and every
     * limit keep their values.
     */
    public static void resetState() {
        RuntimeState.busy = false;
        RuntimeState.activeCount = 0;
        RuntimeState.failureCount = 0;
    }

    public static boolean isEnabled() {
        return RuntimeState.enabledZ;
    }

    public static void setEnabled(boolean enabledZ) {
        RuntimeState.enabledZ = enabledZ;
    }


    /**
     * Like the other public setters, this does no range check, so a caller may set a negative
     * count.
     */
    public static void setFailureCount(int failureCount) {
        RuntimeState.failureCount = failureCount;
    }

    public static int getFailureCount() {
        return RuntimeState.failureCount;
    }


    public static int getMaxItems() {
        return RuntimeState.maxItems;
    }

    public static void setMaxItems(int maxItems) {
        RuntimeState.maxItems = maxItems;
    }

    public static void setActiveCount(int activeCount) {
        RuntimeState.activeCount = activeCount;
    }

    public static int getActiveCount() {
        return RuntimeState.activeCount;
    }

    public static boolean isAutoRefresh() {
        return RuntimeState.autoRefresh;
    }

    public static void setAutoRefresh(boolean autoRefresh) {
        RuntimeState.autoRefresh = autoRefresh;
    }

    /**
     * Stays 0.0f until set.
     */
    public static void setScaleFactor(float scaleFactor) {
        RuntimeState.scaleFactor = scaleFactor;
    }

    public static float getScaleFactor() {
        return RuntimeState.scaleFactor;
    }

    public static int getRetryCount() {
        return RuntimeState.retryCount;
    }

    /**
     * Starts at 4, as does queueSize; neither setter checks its argument.
     */
    public static void setPollLimit(int pollLimit) {
        RuntimeState.pollLimit = pollLimit;
    }

    public static int getPollLimit() {
        return RuntimeState.pollLimit;
    }

    public static void setQueueSize(int queueSize) {
        RuntimeState.queueSize = queueSize;
    }

    public static int getQueueSize() {
        return RuntimeState.queueSize;
    }

    public static void setAckTimeout(int ackTimeout) {
        RuntimeState.ackTimeout = ackTimeout;
    }

    public static int getAckTimeout() {
        return RuntimeState.ackTimeout;
    }


    /**
     * The setter is public but the getter is private, so the flag can be written from outside and
     * read only here.
     */
    public static void setLightEnabled(boolean lightEnabled) {
        RuntimeState.lightEnabled = lightEnabled;
    }

    private static boolean isLightEnabled() {
        return RuntimeState.lightEnabled;
    }


    public static void setHeatEnabled(boolean heatEnabled) {
        RuntimeState.heatEnabled = heatEnabled;
    }

    public static boolean isHeatEnabled() {
        return RuntimeState.heatEnabled;
    }


    /**
     * Starts at 1 rather than 0; any int is accepted.
     */
    public static void setMode(int mode) {
        RuntimeState.mode = mode;
    }

    public static int getMode() {
        return RuntimeState.mode;
    }



    private static void setSequence(int sequence) {
        RuntimeState.sequence = sequence;
    }


}
