package com.ralnovo.standard.hardware.model;

public class AUVErrorRecover extends ErrorRecoverModel {

    /**
     * Copies the four fields from recoverModel into this object and returns this.
     */
    public AUVErrorRecover convert(ErrorRecoverModel recoverModel) {
        setBoardNo(recoverModel.getBoardNo());
        setCellNo(recoverModel.getCellNo());
        setErrorCode(recoverModel.getErrorCode());
        setErrorMessage(recoverModel.getErrorMessage());
        return this;
    }
}
