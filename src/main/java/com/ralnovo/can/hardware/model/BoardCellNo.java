/*
 * Plain holder for a cabinet number and a cell number within it, read and written through getters
 * and setters with no range checks.
 */
package com.ralnovo.can.hardware.model;

/**
 * 全局格子号换算出的柜号(从0开始)和柜内格子号(从1开始)
 */
public class BoardCellNo {

    private int cabinetID;

    private int cellID;

    public int getCabinetID() {
        return cabinetID;
    }

    public void setCabinetID(int cabinetID) {
        this.cabinetID = cabinetID;
    }

    public int getCellID() {
        return cellID;
    }

    public void setCellID(int cellID) {
        this.cellID = cellID;
    }
}
