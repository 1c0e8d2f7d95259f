/*
 * Carries the outcome of one hardware command: a numeric request id, an error code and the status
 * of the affected cell.
 */
package com.ralnovo.standard.hardware.model;

public class CommandExecuteResult {

    /**
     * An int here, while SerialPortRequestData keeps its request id as a String.
     */
    private int requestId;

    /**
     * Both object fields stay null until their setters run, so readers must handle a result with
     * no error code or cell status.
     */
    private HardwareErrorCode errorCode;

    private CellStatus cellStatus;

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setErrorCode(HardwareErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public HardwareErrorCode getErrorCode() {
        return errorCode;
    }

    public void setCellStatus(CellStatus cellStatus) {
        this.cellStatus = cellStatus;
    }

    public CellStatus getCellStatus() {
        return cellStatus;
    }
}
