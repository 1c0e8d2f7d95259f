/*
 * Per-device holder with an id and a name, and integer counts for small and big. Each count has a
 * matching string price. It also carries two warm flags that default to 0, a heat mode and an
 * auto-code flag. Prices are kept as strings, so any arithmetic on them needs parsing by the
 * caller. It does not extend BaseModel and is not Serializable.
 */
package com.landeren.auvandroid.model;

public class DeviceCellInfo {
    private String deviceId;
    private String deviceName;
    private int small;
    private int big;
    /**
     * Stored exactly as given, with no numeric or format check; bigPrice behaves the same way.
     */
    private String smallPrice;
    private String bigPrice;
    /**
     * An explicit 0 equals Java's default for int; the initializer only makes the starting value
     * visible, and the same holds for bigWarm.
     */
    private int smallWarm = 0;
    private int bigWarm = 0;
    private int heatMode;
    private int isAutoCode;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getSmall() {
        return small;
    }

    public void setSmall(int small) {
        this.small = small;
    }

    public int getBig() {
        return big;
    }

    public void setBig(int big) {
        this.big = big;
    }

    public String getSmallPrice() {
        return smallPrice;
    }

    public void setSmallPrice(String smallPrice) {
        this.smallPrice = smallPrice;
    }

    public String getBigPrice() {
        return bigPrice;
    }

    public void setBigPrice(String bigPrice) {
        this.bigPrice = bigPrice;
    }

    public int getSmallWarm() {
        return smallWarm;
    }

    public void setSmallWarm(int smallWarm) {
        this.smallWarm = smallWarm;
    }

    public int getBigWarm() {
        return bigWarm;
    }

    public void setBigWarm(int bigWarm) {
        this.bigWarm = bigWarm;
    }

    public int getHeatMode() {
        return heatMode;
    }

    public void setHeatMode(int heatMode) {
        this.heatMode = heatMode;
    }

    public int getIsAutoCode() {
        return isAutoCode;
    }

    public void setIsAutoCode(int isAutoCode) {
        this.isAutoCode = isAutoCode;
    }
}
