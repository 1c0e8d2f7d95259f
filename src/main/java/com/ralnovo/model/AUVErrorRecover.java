/*
 * Copies board, cell, error code and message from a standard recovery model into this subtype.
 */
package com.ralnovo.model;

import com.ralnovo.standard.hardware.model.ErrorRecoverModel;

public class AUVErrorRecover extends ErrorRecoverModel {

    /**
     * Overwrites this instance's four fields and returns it, so a new
     * AUVErrorRecover().convertStandard(m) call yields a filled copy in one expression.
     */
    public AUVErrorRecover convertStandard(ErrorRecoverModel recoverModel) {
        setBoardNo(recoverModel.getBoardNo());
        setCellNo(recoverModel.getCellNo());
        setErrorCode(recoverModel.getErrorCode());
        setErrorMessage(recoverModel.getErrorMessage());
        return this;
    }
}
