package com.ralnovo.standard.hardware.model;

/**
 * The type Cell status.
 * 格子状态
 */
public class CellStatus {

    /**
     * 状态-开门
     */
    public static final int STATUS_OPEN = 1;

    /**
     * 状态-闭门
     */
    public static final int STATUS_CLOSE = 0;

    /**
     * 格子编号
     */
    private int cellNo;

    /**
     * 门状态
     */
    private int doorStatus;

    /**
     * 设置格子编号
     *
     * @param cellNo 格子编号
     */
    public void setCellNo(int cellNo) {
        this.cellNo = cellNo;
    }

    /**
     * 获取格子编号
     *
     * @return 格子编号 cell no
     */
    public int getCellNo() {
        return cellNo;
    }

    /**
     * 获取门状态
     *
     * @return 门状态 door status
     */
    public int getDoorStatus() {
        return doorStatus;
    }

    /**
     * 设置门状态
     *
     * @param doorStatus 门状态
     */
    public void setDoorStatus(int doorStatus) {
        // Any int is stored as given; nothing limits it to STATUS_OPEN (1) or STATUS_CLOSE (0),
        // and a new instance starts at 0, which is STATUS_CLOSE.
        this.doorStatus = doorStatus;
    }
}
