/*
 * Carries an error number and message together with the board and cell they concern. The
 * no-argument constructor leaves the numbers at 0 and the message null. The two-argument one fills
 * only code and message, so board and cell stay 0 until set.
 */
package com.ralnovo.standard.hardware.model;

/**
 * 错误码：错误编号、错误信息及出错的控制板号、格子号
 */
public class ErrorCode {

    private int boardNo;

    private int cellNo;

    private int errorCode;

    private String errorMessage;

    public ErrorCode() {
    }

    public ErrorCode(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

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

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
