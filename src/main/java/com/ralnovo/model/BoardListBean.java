/*
 * Holds the number of cells on a board. The value is not range-checked.
 */
package com.ralnovo.model;

public class BoardListBean {

    private int cellNum;//格子数量

    public int getCellNum() {
        return cellNum;
    }

    public void setCellNum(int cellNum) {
        this.cellNum = cellNum;
    }
}
