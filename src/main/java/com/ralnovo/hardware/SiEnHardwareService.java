/*
 * Adapts a single lock-board controller to the app's HardwareService contract, so callers use one
 * interface whatever board is fitted. A lazily created singleton holds the Android context and the
 * controller. startCouplingTransaction opens the serial link, and stop tears it down and clears
 * the singleton. Door and light commands go straight to the controller. Results arrive through the
 * listener installed by setOnHardwareEventListener: door results are forwarded to the caller, and
 * every command result is also synced and persisted through the superclass.
 */
package com.ralnovo.hardware;

import android.content.Context;

import com.ralnovo.hardware.SiEnHardware.SiEnHardwareControlService;
import com.ralnovo.model.AUVBoardCellInit;
import com.ralnovo.model.AUVCabinetCellStatus;
import com.ralnovo.model.AUVErrorCode;
import com.ralnovo.model.AUVErrorRecover;
import com.ralnovo.standard.hardware.model.CellStatus;
import com.ralnovo.standard.hardware.model.ErrorRecoverModel;
import com.ralnovo.standard.hardware.model.HardwareErrorCode;
import com.ralnovo.standard.hardware.model.SerialPortCommand;
import com.ralnovo.utils.AUVLogUtil;
import com.ralnovo.utils.MMKVUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SiEnHardwareService extends HardwareService {

    /**
     * Set only after the controller has started, and cleared by stop; isStart reports it.
     */
    private boolean isStart = false;
    private Context context;

    /**
     * Shared instance; stop sets it to null, so the next getInstance builds a fresh service with a
     * new controller.
     */
    private static SiEnHardwareService siEnHardwareService;

    /**
     * Null after stop, so any later command, status or listener call on this same object fails
     * with a NullPointerException.
     */
    private SiEnHardwareControlService siEnController;

    private SiEnHardwareService(Context context) {
        this.context = context;
        siEnController = SiEnHardwareControlService.getInstance();
    }

    public static SiEnHardwareService getInstance(Context context) {
        // The context from the first call is kept; contexts passed on later calls are ignored
        // until stop clears the instance.
        if (siEnHardwareService == null) {
            siEnHardwareService = new SiEnHardwareService(context);
        }
        return siEnHardwareService;
    }

    @Override
    public void startCouplingTransaction(String serialPort, List<AUVBoardCellInit> boards) {
        // The superclass runs first, then the controller is started with the boards converted to
        // the standard model; isStart turns true only if start returns without throwing.
        super.startCouplingTransaction(serialPort, boards);
        siEnController.start(context, serialPort, AUVBoardCellInit.castListStandard(boards));
        isStart = true;
    }

    @Override
    public Map<Integer, AUVCabinetCellStatus> getAllCellStatus() {
        // A new map is built from the controller's current list on every call. If a cell number
        // repeats, the later entry overwrites the earlier one.
        Map<Integer, AUVCabinetCellStatus> auvCellMap = new ConcurrentHashMap<>();
        List<CellStatus> cellStatuses = siEnController.getCellStatusList();
        for (CellStatus status : cellStatuses) {
            AUVCabinetCellStatus cellStatus = new AUVCabinetCellStatus();
            // Only a door status of 1 counts as open; any other value is treated as closed. The
            // lock board reports no temperature, so none is set.
            cellStatus.setCellLockOpen(status.getDoorStatus() == CellStatus.STATUS_OPEN);
            auvCellMap.put(status.getCellNo(), cellStatus);
        }
        return auvCellMap;
    }

    @Override
    public AUVCabinetCellStatus getCellStatus(int cellNo) {
        // Rebuilds the whole map just to read one entry, and returns null when the board did not
        // report that cell.
        return getAllCellStatus().get(cellNo);
    }

    @Override
    public void stop() {
        if (siEnController != null) {
            siEnController.stop();
            siEnController = null;
        }
        if (siEnHardwareService != null) {
            siEnHardwareService = null;
        }
        isStart = false;
    }

    @Override
    public boolean isStart() {
        return isStart;
    }

    @Override
    public void openDoor(int... cellNos) {
        // Only the first cell number is sent, so an empty call throws
        // ArrayIndexOutOfBoundsException.
        siEnController.openDoor(cellNos[0]);
    }

    @Override
    public void openAllDoor() {

    }

    @Override
    public void openHeating(int cellNo) {

    }

    @Override
    public void closeHeating(int cellNo) {

    }

    @Override
    public void openAllHeating() {

    }

    @Override
    public void closeAllHeating() {

    }

    @Override
    public void openLight(int cellNo) {
        siEnController.controlLight(cellNo, true);
    }

    @Override
    public void closeLight(int cellNo) {
        siEnController.controlLight(cellNo, false);
    }

    @Override
    public void openAllLight() {

    }

    @Override
    public void closeAllLight() {

    }

    @Override
    public void openDisinfect(int cellNo) {

    }

    @Override
    public void closeDisinfect(int cellNo) {

    }

    @Override
    public void openAllDisinfect() {

    }

    @Override
    public void closeAllDisinfect() {

    }

    @Override
    public void openIndicatorLight(int cellNo) {

    }

    @Override
    public void closeIndicatorLight(int cellNo) {

    }

    @Override
    public void openAllIndicatorLight() {

    }

    @Override
    public void closeAllIndicatorLight() {

    }

    @Override
    public void setOnHardwareEventListener(ResultListener resultListener) {
        // Must be called while the controller is non-null, i.e. after getInstance and before stop.
        siEnController.setOnHardwareEventListener(new SiEnHardwareControlService.OnHardwareEventListener() {
            @Override
            public void onCommandResult(int cellNo, boolean success, SerialPortCommand serialPortCommand, String messageId, boolean isOpen) {
                // Only door results reach the caller's onCommandResult; light, heating and other
                // results are synced and logged but not forwarded.
                if (serialPortCommand == SerialPortCommand.COMMAND_CONTROL_DOOR) {
                    resultListener.onCommandResult(cellNo, success, messageId);
                }
                syncResult(cellNo, serialPortCommand, success, isOpen);
                AUVLogUtil.e("TAG", "onCommandResult: cellNo = " + cellNo + "，command =" + serialPortCommand.name() + "，success =" + success + "，messageId = " + messageId);
            }

            @Override
            public void onException(HardwareErrorCode hardwareErrCode) {
                resultListener.onException(new AUVErrorCode().convertStandard(hardwareErrCode));
                AUVLogUtil.e("TAG", "onException: " + hardwareErrCode.getErrorMessage());
            }

            @Override
            public void onExceptionRecover(ErrorRecoverModel errorRecoverModel) {
                resultListener.onExceptionRecover(new AUVErrorRecover().convertStandard(errorRecoverModel));
                AUVLogUtil.e("TAG", "onExceptionRecover: " + errorRecoverModel.getErrorMessage());
            }

            @Override
            public void feedbackDoorClosed(int cellNo) {
                resultListener.feedbackDoorClosedListener(cellNo);
                // This calls the superclass's four-argument syncResult directly, reporting state 0
                // with success true under "_door" for the closed cell.
                SiEnHardwareService.this.syncResult(0, "_door", cellNo, true);
                AUVLogUtil.e("TAG", "feedbackDoorClosed: cellNo = " + cellNo);
            }
        });

    }

    /**
     * Maps a command result to a state flag and a suffix, then syncs and saves it through the
     * superclass. When a command failed, or is of a type not listed, isOpen is forced to false.
     * For example, a successful light-on for cell 3 gives syncResult(1, "_light", 3, true) and
     * saves LIGHT=true; the same command failing gives syncResult(0, "_light", 3, false).
     */
    private void syncResult(int cellNo, SerialPortCommand serialPortCommand, boolean success, boolean isOpen) {
        String key;
        try {
            key = String.valueOf(cellNo);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Without an MMKV instance nothing is synced or saved for this result.
        if (MMKVUtils.getInstance() == null) {
            return;
        }
        // Uses the cell number as the key; a cell with no stored entry starts from a default
        // status object.
        AUVCabinetCellStatus cellStatus = MMKVUtils.getInstance().getCellStatus(key, AUVCabinetCellStatus.class);
        if (cellStatus == null) {
            cellStatus = new AUVCabinetCellStatus();
        }
        String commandType;
        switch (serialPortCommand) {
            case COMMAND_CONTROL_LIGHT:
                commandType = "_light";
                if (success) {
                    cellStatus.setCellLightOpen(isOpen);
                } else {
                    isOpen = false;
                }
                break;
            case COMMAND_CONTROL_DISINFECT_LIGHT:
                commandType = "_disinfect";
                if (success) {
                    cellStatus.setCellCleanseOpen(isOpen);
                } else {
                    isOpen = false;
                }
                break;
            case COMMAND_CONTROL_HEATING:
                commandType = "_warm";
                if (success) {
                    cellStatus.setCellHeatingOpen(isOpen);
                } else {
                    isOpen = false;
                }
                break;
            case COMMAND_CONTROL_DOOR:
                commandType = "_door";
                if (success) {
                    cellStatus.setCellLightOpen(!cellStatus.isCellLightOpen());
                } else {
                    isOpen = false;
                }
                break;
            default:
                // Unlisted commands, including the indicator light, sync with an empty type and a
                // state of 0.
                commandType = "";
                isOpen = false;
                break;
        }
        super.syncResult(isOpen ? 1 : 0, commandType, cellNo, success);
        super.saveCellStatus(context, cellNo, cast(serialPortCommand), isOpen);
    }

    /**
     * Converts the standard command enum to the annotation package's enum of the same name. Only
     * the five listed commands are mapped; any other value returns null, and that null is what
     * saveCellStatus receives.
     */
    private com.ralnovo.annotation.SerialPortCommand cast(SerialPortCommand command) {
        com.ralnovo.annotation.SerialPortCommand serialPortCommand = null;
        switch (command) {
            case COMMAND_CONTROL_LIGHT:
                serialPortCommand = com.ralnovo.annotation.SerialPortCommand.COMMAND_CONTROL_LIGHT;
                break;
            case COMMAND_CONTROL_DISINFECT_LIGHT:
                serialPortCommand = com.ralnovo.annotation.SerialPortCommand.COMMAND_CONTROL_DISINFECT_LIGHT;
                break;
            case COMMAND_CONTROL_HEATING:
                serialPortCommand = com.ralnovo.annotation.SerialPortCommand.COMMAND_CONTROL_HEATING;
                break;
            case COMMAND_CONTROL_DOOR:
                serialPortCommand = com.ralnovo.annotation.SerialPortCommand.COMMAND_CONTROL_DOOR;
                break;
            case COMMAND_CONTROL_INDICATOR_LIGHT:
                serialPortCommand = com.ralnovo.annotation.SerialPortCommand.COMMAND_CONTROL_INDICATOR_LIGHT;
                break;
        }
        return serialPortCommand;
    }

    @Override
    public void showLog(LogListener logListener) {

    }

    @Override
    public void saveLog(boolean isSave) {

    }
}
