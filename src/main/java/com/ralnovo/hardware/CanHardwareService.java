/*
 * Adapts the CAN board SDK controller to the HardwareService contract as a singleton that is
 * created on first use. startCouplingTransaction converts the board list and starts the
 * controller. From then on, status queries and open/close calls go straight to the controller.
 * Results come back only through the listener installed by setOnHardwareEventListener. That
 * listener forwards each event to the app's ResultListener and then, through the inherited
 * syncResult or saveCellStatus, posts the new state to the IoT platform and stores it per cell.
 * stop() clears the singleton, so the next getInstance builds a fresh object.
 */
package com.ralnovo.hardware;

import android.content.Context;

import com.dalvotec.lynn.sell.bean.SmartCabinetCellBean;
import com.ralnovo.can.hardware.HardwareControlService;
import com.ralnovo.can.hardware.model.BoardInfo;
import com.ralnovo.can.hardware.model.ErrorRecoverModel;
import com.ralnovo.can.hardware.model.HardwareErrorCode;
import com.ralnovo.can.hardware.model.SerialPortCommand;
import com.ralnovo.model.AUVBoardCellInit;
import com.ralnovo.model.AUVCabinetCellStatus;
import com.ralnovo.model.AUVErrorCode;
import com.ralnovo.model.AUVErrorRecover;
import com.ralnovo.utils.AUVLogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ECAN 盒子 / ECAN 控制板（dalvotec 串口 SDK，4800 波特率）的硬件服务，单例。
 * 格口号为全局编号（按板顺序累加），开门结果、格口状态、关门反馈由 SDK 解析状态帧后回调。
 */
public class CanHardwareService extends HardwareService {

    private static final String TAG = CanHardwareService.class.getSimpleName();

    private static CanHardwareService canHardwareService;

    private Context context;
    /**
     * Obtained once in the constructor from the SDK's own getInstance; every command and query in
     * this class goes through it.
     */
    private HardwareControlService controller;
    /**
     * Set by startCouplingTransaction and cleared by stop. It guards controller.stop() and is what
     * isStart() reports, so the base class's sendCellStatus does nothing while it is false.
     */
    private boolean isStart = false;

    private CanHardwareService(Context context) {
        this.context = context;
        controller = HardwareControlService.getInstance();
    }

    /**
     * Creates the instance on the first call only. Later calls return it and ignore the context
     * they pass, until stop() sets the field back to null.
     */
    public static CanHardwareService getInstance(Context context) {
        if (canHardwareService == null) {
            canHardwareService = new CanHardwareService(context);
        }
        return canHardwareService;
    }

    /**
     * Copies each AUVBoardCellInit's board number and cell count into the SDK's BoardInfo, keeping
     * list order, which the class note ties to the global cell numbering. A null list starts the
     * controller with an empty list. isStart turns true once start returns, because that call
     * gives no result back here.
     */
    @Override
    public void startCouplingTransaction(String serialPort, List<AUVBoardCellInit> boards) {
        super.startCouplingTransaction(serialPort, boards);
        List<BoardInfo> boardInfos = new ArrayList<>();
        if (boards != null) {
            for (AUVBoardCellInit board : boards) {
                BoardInfo boardInfo = new BoardInfo();
                boardInfo.setBoardNo(board.getBoardNo());
                boardInfo.setCellCount(board.getCellCount());
                boardInfos.add(boardInfo);
            }
        }
        controller.start(context, serialPort, boardInfos, true);
        isStart = true;
    }

    /**
     * Rebuilds the SDK's raw map into a new map keyed by the same cell numbers, converting each
     * bean. Keys must be Integer and values SmartCabinetCellBean, or the casts throw
     * ClassCastException. A null map from the controller gives an empty map.
     */
    @Override
    public Map<Integer, AUVCabinetCellStatus> getAllCellStatus() {
        Map<Integer, AUVCabinetCellStatus> cellMap = new ConcurrentHashMap<>();
        Map cells = controller.getAllCellStatus();
        if (cells != null) {
            for (Object key : cells.keySet()) {
                cellMap.put((Integer) key, convert((SmartCabinetCellBean) cells.get(key)));
            }
        }
        return cellMap;
    }

    @Override
    public AUVCabinetCellStatus getCellStatus(int cellNo) {
        SmartCabinetCellBean cellBean = controller.getCellStatus(cellNo);
        return cellBean == null ? null : convert(cellBean);
    }

    /**
     * Copies the four on/off flags into a new AUVCabinetCellStatus, so the returned object is
     * separate from the SDK's bean.
     */
    private AUVCabinetCellStatus convert(SmartCabinetCellBean cellBean) {
        AUVCabinetCellStatus cellStatus = new AUVCabinetCellStatus();
        cellStatus.setCellLockOpen(cellBean.isCellLockOpen());
        cellStatus.setCellLightOpen(cellBean.isCellLightOpen());
        cellStatus.setCellCleanseOpen(cellBean.isCellCleanseOpen());
        cellStatus.setCellHeatingOpen(cellBean.isCellHeatingOpen());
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
        canHardwareService = null;
    }

    @Override
    public boolean isStart() {
        return isStart;
    }

    @Override
    public void openDoor(int... cellNos) {
        controller.openDoor(cellNos);
    }

    @Override
    public void openAllDoor() {
        controller.openAllDoor();
    }

    @Override
    public void openHeating(int cellNo) {
        controller.controlHeating(cellNo, true);
    }

    @Override
    public void closeHeating(int cellNo) {
        controller.controlHeating(cellNo, false);
    }

    @Override
    public void openAllHeating() {
        controller.controlAllHeating(true);
    }

    @Override
    public void closeAllHeating() {
        controller.controlAllHeating(false);
    }

    @Override
    public void openLight(int cellNo) {
        controller.controlLight(cellNo, true);
    }

    @Override
    public void closeLight(int cellNo) {
        controller.controlLight(cellNo, false);
    }

    @Override
    public void openAllLight() {
        controller.controlAllLight(true);
    }

    @Override
    public void closeAllLight() {
        controller.controlAllLight(false);
    }

    @Override
    public void openDisinfect(int cellNo) {
        controller.controlDisinfectLight(cellNo, true);
    }

    @Override
    public void closeDisinfect(int cellNo) {
        controller.controlDisinfectLight(cellNo, false);
    }

    @Override
    public void openAllDisinfect() {
        controller.controlAllDisinfectLight(true);
    }

    @Override
    public void closeAllDisinfect() {
        controller.controlAllDisinfectLight(false);
    }

    @Override
    public void openIndicatorLight(int cellNo) {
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

    /**
     * Replaces any earlier SDK listener with one that wraps resultListener. Door, light, heating
     * and disinfect states are synced to the IoT platform from here, not from the command methods.
     */
    @Override
    public void setOnHardwareEventListener(ResultListener resultListener) {
        controller.setOnHardwareEventListener(new HardwareControlService.OnHardwareEventListener() {
            @Override
            public void onCommandResult(int cellNo, boolean isSuccess, String messageId) {
                // SDK 只在开门完成（或失败）时回调指令结果
                AUVLogUtil.d(TAG, "onCommandResult: cellNo = " + cellNo + "，success = " + isSuccess + "，messageId = " + messageId);
                // The app is told first, then syncResult runs, and syncResult only logs on
                // failure. For cell 5, a success posts 5_door = 1 and stores the lock as open; a
                // failure posts and stores nothing.
                resultListener.onCommandResult(cellNo, isSuccess, messageId);
                syncResult(isSuccess ? 1 : 0, "_door", cellNo, isSuccess);
            }

            @Override
            public void onException(HardwareErrorCode errorCode) {
                AUVLogUtil.e(TAG, "onException: " + errorCode.getErrorCode() + " " + errorCode.getErrorMessage());
                // Board and cell numbers are copied over too, so the app can tell which cell
                // failed.
                AUVErrorCode error = new AUVErrorCode(errorCode.getErrorCode(), errorCode.getErrorMessage());
                error.setBoardNo(errorCode.getBoardNo());
                error.setCellNo(errorCode.getCellNo());
                resultListener.onException(error);
            }

            @Override
            public void onExceptionRecover(ErrorRecoverModel model) {
                AUVLogUtil.e(TAG, "onExceptionRecover: " + model.getErrorCode() + " " + model.getErrorMessage());
                AUVErrorRecover recover = new AUVErrorRecover();
                recover.setBoardNo(model.getBoardNo());
                recover.setCellNo(model.getCellNo());
                recover.setErrorCode(model.getErrorCode());
                recover.setErrorMessage(model.getErrorMessage());
                resultListener.onExceptionRecover(recover);
            }

            @Override
            public void cellStatusChangedListener(int cellNo, SerialPortCommand command, boolean isOpen) {
                // 制冷（COLD）在应用侧没有对应指令
                if (command == SerialPortCommand.COMMAND_CONTROL_COLD) {
                    return;
                }
                // Maps the SDK enum to the app enum by constant name; Enum.valueOf throws
                // IllegalArgumentException if the app enum has no constant of that name.
                com.ralnovo.annotation.SerialPortCommand cellCommand = com.ralnovo.annotation.SerialPortCommand.valueOf(command.name());
                resultListener.cellStatusChangedListener(cellNo, cellCommand, isOpen);
                // 灯、加热、消毒指令没有结果回调，以板子上报的格口状态为准上报（syncResult 同时保存）
                String suffix = command == SerialPortCommand.COMMAND_CONTROL_LIGHT ? "_light"
                        : command == SerialPortCommand.COMMAND_CONTROL_HEATING ? "_warm"
                        : command == SerialPortCommand.COMMAND_CONTROL_DISINFECT_LIGHT ? "_disinfect" : null;
                // Light, heating and disinfect states go through syncResult with success true,
                // e.g. posting 3_light = 1 and saving it. Any other command, the door included, is
                // only saved locally by saveCellStatus, which ignores commands it does not map.
                if (suffix != null) {
                    syncResult(isOpen ? 1 : 0, suffix, cellNo, true);
                } else {
                    saveCellStatus(context, cellNo, cellCommand, isOpen);
                }
            }

            // A closed-door report posts cellNo_door = 0 and stores the lock as closed, after the
            // app has been notified.
            @Override
            public void feedbackDoorClosed(int cellNo) {
                AUVLogUtil.d(TAG, "feedbackDoorClosed: cellNo = " + cellNo);
                resultListener.feedbackDoorClosedListener(cellNo);
                syncResult(0, "_door", cellNo, true);
            }
        });
    }

    @Override
    public void showLog(LogListener logListener) {

    }

    @Override
    public void saveLog(boolean isSave) {
        controller.controlSerialLog(isSave);
    }
}
