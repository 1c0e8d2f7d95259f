/*
 * Holds one control board's number and its cell count through plain setters; both default to 0.
 */
package com.ralnovo.standard.hardware.model;

/**
 * 控制板信息：板号及该板的格子数量
 */
public class BoardInfo {

    private int boardNo;

    private int cellCount;

    public int getBoardNo() {
        return boardNo;
    }

    public void setBoardNo(int boardNo) {
        this.boardNo = boardNo;
    }

    public int getCellCount() {
        return cellCount;
    }

    public void setCellCount(int cellCount) {
        this.cellCount = cellCount;
    }
}
