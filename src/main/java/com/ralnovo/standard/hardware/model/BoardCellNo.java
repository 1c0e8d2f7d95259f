/*
 * Pairs a board number and a cell number with an open time, using plain getters and setters.
 */
package com.ralnovo.standard.hardware.model;

public class BoardCellNo {

    private int boardNo;
    private int cellNo;
    /**
     * Nothing here sets a unit for openTime; a new instance holds 0 until setOpenTime is called.
     */
    private long openTime;

    public int getBoardNo() {
        return boardNo;
    }

    public void setBoardNo(int boardNo) {
        this.boardNo = boardNo;
    }

    public int getCellNo() {
        return cellNo;
    }

    public void setCellNo(int cellNo) {
        this.cellNo = cellNo;
    }

    public long getOpenTime() {
        return openTime;
    }

    public void setOpenTime(long openTime) {
        this.openTime = openTime;
    }
}
