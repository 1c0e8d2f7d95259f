/*
 * Adapts the standard-board controller to the HardwareService contract as a singleton created on
 * first use. The controller reports a command result with only cell number, command and success
 * flag. So each open/close method, indicator lights excepted, first records the wanted state in
 * requestedStates and then sends the command. When the result arrives, the listener looks that
 * state up. It reports door results to the app and state changes for successful commands, then
 * passes the state to syncResult for the IoT post and local record.
 */
package com.ralnovo.hardware;

import android.content.Context;

import com.ralnovo.model.AUVBoardCellInit;
import com.ralnovo.model.AUVCabinetCellStatus;
import com.ralnovo.model.AUVErrorCode;
import com.ralnovo.model.AUVErrorRecover;
import com.ralnovo.standard.hardware.HardwareControlService;
import com.ralnovo.standard.hardware.model.CellStatus;
import com.ralnovo.standard.hardware.model.ErrorRecoverModel;
import com.ralnovo.standard.hardware.model.HardwareErrorCode;
import com.ralnovo.standard.hardware.model.SerialPortCommand;
import com.ralnovo.utils.AUVLogUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 标准版控制板（多板多路，协议 V6）的硬件服务，单例。
 */
public class StandardHardwareService extends HardwareService {

    private static final String TAG = StandardHardwareService.class.getSimpleName();

    private static StandardHardwareService standardHardwareService;

    private Context context;
    private HardwareControlService controller;
    /**
     * Set by startCouplingTransaction and cleared by stop; sendCellStatus in the base class does
     * nothing while it is false.
     */
    private boolean isStart = false;
    /**
     * 每个格口每种指令最后要求的开关状态（key：指令-格口号），指令结果只带回格口号和指令
     */
    private final Map<String, Boolean> requestedStates = new ConcurrentHashMap<>();

    private StandardHardwareService(Context context) {
        this.context = context;
        controller = HardwareControlService.getInstance();
    }

    /**
     * Creates the instance on the first call only; later calls ignore their context until stop()
     * clears the field.
     */
    public static StandardHardwareService getInstance(Context context) {
        if (standardHardwareService == null) {
            standardHardwareService = new StandardHardwareService(context);
        }
        return standardHardwareService;
    }

    /**
     * The returned HardwareErrorCode is only logged, and isStart is set to true whatever its
     * value.
     */
    @Override
    public void startCouplingTransaction(String serialPort, List<AUVBoardCellInit> boards) {
        super.startCouplingTransaction(serialPort, boards);
        HardwareErrorCode result = controller.start(serialPort, AUVBoardCellInit.castListStandard(boards));
        AUVLogUtil.d(TAG, "start: " + result.getErrorCode() + " " + result.getErrorMessage());
        isStart = true;
    }

    /**
     * Keys come from each CellStatus's own cell number; a null list gives an empty map.
     */
    @Override
    public Map<Integer, AUVCabinetCellStatus> getAllCellStatus() {
        Map<Integer, AUVCabinetCellStatus> cellMap = new ConcurrentHashMap<>();
        List<CellStatus> cellStatuses = controller.getCellStatusList();
        if (cellStatuses != null) {
            for (CellStatus status : cellStatuses) {
                cellMap.put(status.getCellNo(), convert(status));
            }
        }
        return cellMap;
    }

    @Override
    public AUVCabinetCellStatus getCellStatus(int cellNo) {
        CellStatus status = controller.getCellStatus(cellNo);
        return status == null ? null : convert(status);
    }

    /**
     * Only the lock flag is filled; light, disinfect and heating stay at their defaults.
     */
    private AUVCabinetCellStatus convert(CellStatus status) {
        AUVCabinetCellStatus cellStatus = new AUVCabinetCellStatus();
        // 1：已开门，0：已关门
        cellStatus.setCellLockOpen(status.getDoorStatus() == CellStatus.STATUS_OPEN);
        return cellStatus;
    }

    /**
     * The controller is stopped only if it was started; the flag and the singleton are cleared in
     * either case.
     */
    @Override
    public void stop() {
        if (isStart) {
            controller.stop();
        }
        isStart = false;
        standardHardwareService = null;
    }

    @Override
    public boolean isStart() {
        return isStart;
    }

    /**
     * Each cell is recorded as wanted-open before its own openDoor call, so the entry exists when
     * that cell's result comes back. An empty call sends nothing.
     */
    @Override
    public void openDoor(int... cellNos) {
        for (int cellNo : cellNos) {
            request(SerialPortCommand.COMMAND_CONTROL_DOOR, cellNo, true);
            controller.openDoor(cellNo);
        }
    }

    @Override
    public void openAllDoor() {
        // Records open for every cell the controller currently lists, then sends a single open-all
        // command.
        requestAll(SerialPortCommand.COMMAND_CONTROL_DOOR, true);
        controller.openAllDoor();
    }

    @Override
    public void openHeating(int cellNo) {
        request(SerialPortCommand.COMMAND_CONTROL_HEATING, cellNo, true);
        controller.controlHeating(cellNo, true);
    }

    @Override
    public void closeHeating(int cellNo) {
        request(SerialPortCommand.COMMAND_CONTROL_HEATING, cellNo, false);
        controller.controlHeating(cellNo, false);
    }

    @Override
    public void openAllHeating() {
        requestAll(SerialPortCommand.COMMAND_CONTROL_HEATING, true);
        controller.controlAllHeating(true);
    }

    @Override
    public void closeAllHeating() {
        requestAll(SerialPortCommand.COMMAND_CONTROL_HEATING, false);
        controller.controlAllHeating(false);
    }

    @Override
    public void openLight(int cellNo) {
        request(SerialPortCommand.COMMAND_CONTROL_LIGHT, cellNo, true);
        controller.controlLight(cellNo, true);
    }

    @Override
    public void closeLight(int cellNo) {
        request(SerialPortCommand.COMMAND_CONTROL_LIGHT, cellNo, false);
        controller.controlLight(cellNo, false);
    }

    @Override
    public void openAllLight() {
        requestAll(SerialPortCommand.COMMAND_CONTROL_LIGHT, true);
        controller.controlAllLight(true);
    }

    @Override
    public void closeAllLight() {
        requestAll(SerialPortCommand.COMMAND_CONTROL_LIGHT, false);
        controller.controlAllLight(false);
    }

    @Override
    public void openDisinfect(int cellNo) {
        request(SerialPortCommand.COMMAND_CONTROL_DISINFECT_LIGHT, cellNo, true);
        controller.controlDisinfectLight(cellNo, true);
    }

    @Override
    public void closeDisinfect(int cellNo) {
        request(SerialPortCommand.COMMAND_CONTROL_DISINFECT_LIGHT, cellNo, false);
        controller.controlDisinfectLight(cellNo, false);
    }

    @Override
    public void openAllDisinfect() {
        requestAll(SerialPortCommand.COMMAND_CONTROL_DISINFECT_LIGHT, true);
        controller.controlAllDisinfectLight(true);
    }

    @Override
    public void closeAllDisinfect() {
        requestAll(SerialPortCommand.COMMAND_CONTROL_DISINFECT_LIGHT, false);
        controller.controlAllDisinfectLight(false);
    }

    @Override
    public void openIndicatorLight(int cellNo) {
        // Indicator commands skip request, so no wanted state is recorded for them.
        controller.controlIndicatorLight(cellNo, true);
    }

    @Override
    public void closeIndicatorLight(int cellNo) {
        controller.controlIndicatorLight(cellNo, false);
    }

    @Override
    public void openAllIndicatorLight() {
        controller.controlAllIndicatorLight(true);
    }

    @Override
    public void closeAllIndicatorLight() {
        controller.controlAllIndicatorLight(false);
    }

    private void request(SerialPortCommand command, int cellNo, boolean isOpen) {
        requestedStates.put(command + "-" + cellNo, isOpen);
    }

    /**
     * Uses the controller's current cell list. If it is null, nothing is recorded, and later
     * results for those cells count as off.
     */
    private void requestAll(SerialPortCommand command, boolean isOpen) {
        List<CellStatus> cellStatuses = controller.getCellStatusList();
        if (cellStatuses != null) {
            for (CellStatus status : cellStatuses) {
                request(command, status.getCellNo(), isOpen);
            }
        }
    }

    @Override
    public void setOnHardwareEventListener(ResultListener resultListener) {
        // Replaces any earlier controller listener with one that wraps resultListener.
        controller.setOnHardwareEventListener(new HardwareControlService.OnHardwareEventListener() {
            @Override
            public void onCommandResult(int cellNo, boolean result, SerialPortCommand command, String requestId) {
                AUVLogUtil.d(TAG, "onCommandResult: cellNo = " + cellNo + "，command = " + command + "，success = " + result + "，messageId = " + requestId);
                // 只有开门结果回调给调用方，其他指令以格口状态变化通知
                if (command == SerialPortCommand.COMMAND_CONTROL_DOOR) {
                    resultListener.onCommandResult(cellNo, result, requestId);
                }
                // The state counts as open only when the command succeeded and the last recorded
                // wish was open; a missing entry counts as off. E.g. after closeLight(3), a
                // successful result gives false and posts 3_light = 0; after openDoor(5), success
                // posts 5_door = 1.
                boolean isOpen = result && Boolean.TRUE.equals(requestedStates.get(command + "-" + cellNo));
                String suffix;
                // Commands other than door, light and disinfect all take the _warm suffix.
                switch (command) {
                    case COMMAND_CONTROL_DOOR:
                        suffix = "_door";
                        break;
                    case COMMAND_CONTROL_LIGHT:
                        suffix = "_light";
                        break;
                    case COMMAND_CONTROL_DISINFECT_LIGHT:
                        suffix = "_disinfect";
                        break;
                    default:
                        suffix = "_warm";
                        break;
                }
                // Failed commands reach the app only through onCommandResult, and only for doors;
                // syncResult then just logs them.
                if (result) {
                    resultListener.cellStatusChangedListener(cellNo, com.ralnovo.annotation.SerialPortCommand.valueOf(command.name()), isOpen);
                }
                syncResult(isOpen ? 1 : 0, suffix, cellNo, result);
            }

            @Override
            public void onException(HardwareErrorCode error) {
                AUVLogUtil.e(TAG, "onException: " + error.getErrorMessage());
                resultListener.onException(new AUVErrorCode().convertStandard(error));
            }

            @Override
            public void onExceptionRecover(ErrorRecoverModel errorRecoverModel) {
                AUVLogUtil.e(TAG, "onExceptionRecover: " + errorRecoverModel.getErrorMessage());
                resultListener.onExceptionRecover(new AUVErrorRecover().convertStandard(errorRecoverModel));
            }

            @Override
            public void feedbackDoorClosed(int cellNo) {
                AUVLogUtil.d(TAG, "feedbackDoorClosed: cellNo = " + cellNo);
                resultListener.feedbackDoorClosedListener(cellNo);
                // A closed-door report posts cellNo_door = 0 and stores the lock as closed, after
                // the app has been notified.
                syncResult(0, "_door", cellNo, true);
            }
        });
    }

    @Override
    public void showLog(LogListener logListener) {

    }

    @Override
    public void saveLog(boolean isSave) {

    }
}
