package com.ralnovo.model;

import com.ralnovo.standard.hardware.model.HardwareErrorCode;

public class AUVErrorCode extends HardwareErrorCode {

    /**
     * Instantiates a new Hardware error code.
     *
     * @param errorCode   the error code
     * @param errorMessage the error message
     */
    public AUVErrorCode(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }

    public AUVErrorCode() {

    }

    /**
     * Copies board, cell, code and message from errorCode into this object and returns this, so
     * the call can be chained.
     */
    public AUVErrorCode convertStandard(HardwareErrorCode errorCode) {
        setBoardNo(errorCode.getBoardNo());
        setCellNo(errorCode.getCellNo());
        setErrorCode(errorCode.getErrorCode());
        setErrorMessage(errorCode.getErrorMessage());
        return this;
    }
}
