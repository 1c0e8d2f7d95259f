package com.dalvotec.lynn.sell.serial;

import com.dalvotec.lynn.sell.listener.CellOpenListener;

/**
 * Default end-of-open handler installed by initData (HardwareControlService replaces it with
 * itself): passes the result to the OnAywCabinetListener, skipped while the machine is locked.
 * The finish carries no board code, so code is 0.
 */
final class CellOpenHandler implements CellOpenListener {

    private final SerialOperation operation;

    CellOpenHandler(SerialOperation operation) {
        this.operation = operation;
    }

    @Override
    public void onCellOpenFinish(int cabinetID, int cellID, boolean isSuccess) {
        if (operation.cabinetListener == null || operation.machineLocked) {
            return;
        }
        if (isSuccess) {
            operation.cabinetListener.onCellOpenSuccessCallback(cabinetID, cellID, 0);
        } else {
            operation.cabinetListener.onCellOpenFailCallback(cabinetID, cellID, 0);
        }
    }
}
