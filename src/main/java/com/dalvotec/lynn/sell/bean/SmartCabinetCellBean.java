/*
 * A plain mutable record of one cell's readings: six on/off flags and one integer temperature.
 * Each has a matching setter and getter, with no checks between them.
 */
package com.dalvotec.lynn.sell.bean;

/**
 * 一个格子最近一次状态帧里的状态：门锁、照明、消毒、加热、有货、制冷及温度(℃)
 */
public class SmartCabinetCellBean {

    /**
     * Flags default to false, so a bean not yet filled from a frame reads as lock not open, light
     * off, nothing running and no goods.
     */
    private boolean cellLockOpen;
    private boolean cellLightOpen;
    private boolean cellCleanseOpen;
    private boolean cellHeatingOpen;
    private boolean cellGoodsExist;
    private boolean cellColdOpen;
    /**
     * Whole degrees Celsius; the default 0 cannot be told apart from a real zero reading.
     */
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

    public boolean isCellGoodsExist() {
        return cellGoodsExist;
    }

    public void setCellGoodsExist(boolean cellGoodsExist) {
        this.cellGoodsExist = cellGoodsExist;
    }

    public boolean isCellColdOpen() {
        return cellColdOpen;
    }

    public void setCellColdOpen(boolean cellColdOpen) {
        this.cellColdOpen = cellColdOpen;
    }

    public int getCellTemp() {
        return cellTemp;
    }

    public void setCellTemp(int cellTemp) {
        this.cellTemp = cellTemp;
    }
}
