package com.dalvotec.lynn.sell.serial;

/**
 * The parser reports a cell event only for the action VendingControl holds (door, light, heating
 * or disinfect of that cell); each one ends that action through finishCellOpen.
 */
final class CellOpenForwarder implements SmartCabinetSerialParser.CellEventListener {

    private final SerialOperation operation;

    CellOpenForwarder(SerialOperation operation) {
        this.operation = operation;
    }

    @Override
    public void onCellDoorChanged(int cabinetID, int cellID, boolean isOpen, int errorCode) {
        operation.finishCellOpen(cabinetID, cellID, isOpen);
    }

    @Override
    public void onCellLightChanged(int cabinetID, int cellID, boolean isOpen) {
        operation.finishCellOpen(cabinetID, cellID, isOpen);
    }

    @Override
    public void onCellHeatingChanged(int cabinetID, int cellID, boolean isOpen) {
        operation.finishCellOpen(cabinetID, cellID, isOpen);
    }

    @Override
    public void onCellCleanseChanged(int cabinetID, int cellID, boolean isOpen) {
        operation.finishCellOpen(cabinetID, cellID, isOpen);
    }
}
