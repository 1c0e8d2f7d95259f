package com.ralnovo.model;

/**
 * 格口状态：门锁、照明灯、消毒灯、加热是否打开及温度（以格口号为key存于MMKV）
 */
public class AUVCabinetCellStatus {

    private boolean cellLockOpen;

    private boolean cellLightOpen;

    private boolean cellCleanseOpen;

    private boolean cellHeatingOpen;

    private int cellTemp;

    public boolean isCellLockOpen() {
        return cellLockOpen;
    }

    public void setCellLockOpen(boolean cellLockOpen) {
        this.cellLockOpen = cellLockOpen;
    }

    public boolean isCellLightOpen() {
        return cellLightOpen;
    }

    public void setCellLightOpen(boolean cellLightOpen) {
        this.cellLightOpen = cellLightOpen;
    }

    public boolean isCellCleanseOpen() {
        return cellCleanseOpen;
    }

    public void setCellCleanseOpen(boolean cellCleanseOpen) {
        this.cellCleanseOpen = cellCleanseOpen;
    }

    public boolean isCellHeatingOpen() {
        return cellHeatingOpen;
    }

    public void setCellHeatingOpen(boolean cellHeatingOpen) {
        this.cellHeatingOpen = cellHeatingOpen;
    }

    public void setCellTemp(int cellTemp) {
        this.cellTemp = cellTemp;
    }
}
