/*
 * Defines the contract each board-specific service implements, plus shared code that turns board
 * events into IoT properties and local per-cell records. The subclasses shown call
 * super.startCouplingTransaction to log the start, then start their own controller. syncResult
 * posts one property named cell number plus suffix and then stores the same state through
 * saveCellStatus. sendCellStatus does the same for the door state of every cell in one post.
 * saveCellStatus merges one flag into the cell's stored record, so flags written by earlier calls
 * are kept.
 */
package com.ralnovo.hardware;

import android.content.Context;

import com.ralnovo.annotation.SerialPortCommand;
import com.ralnovo.model.AUVBoardCellInit;
import com.ralnovo.model.AUVCabinetCellStatus;
import com.ralnovo.model.AUVErrorCode;
import com.ralnovo.model.AUVErrorRecover;
import com.ralnovo.standard.hardware.HardwareControlService;
import com.ralnovo.utils.AUVLogUtil;
import com.ralnovo.utils.AliYunIotUtils;
import com.ralnovo.utils.MMKVUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 硬件门面：应用通过它控制柜门、灯光、加热、消毒，每种控制板一个实现（InitHardwareService 选择）。
 */
public abstract class HardwareService {

    private static final String TAG = HardwareService.class.getSimpleName();

    /**
     * 获取设备支持的串口列表
     */
    public static List<String> getSupportSerialPort() {
        // Always delegates to the standard-board controller's static list, whatever board type is
        // in use.
        return HardwareControlService.getSupportSerialPort();
    }

    /**
     * 串口命令与主板格口匹配，子类在此启动串口通讯
     *
     * @param serialPort 串口，例如 /dev/ttyS1
     * @param boards     主板及其格口数量
     */
    public void startCouplingTransaction(String serialPort, List<AUVBoardCellInit> boards) {
        // Only logs; a null board list is logged as 0 boards.
        AUVLogUtil.d(TAG, "startCouplingTransaction: serialPort = " + serialPort + ", boards = " + (boards == null ? 0 : boards.size()));
    }

    public abstract Map<Integer, AUVCabinetCellStatus> getAllCellStatus();

    public abstract AUVCabinetCellStatus getCellStatus(int cellNo);

    public abstract void stop();

    public abstract boolean isStart();

    public abstract void openDoor(int... cellNos);

    public abstract void openAllDoor();

    public abstract void openHeating(int cellNo);

    public abstract void closeHeating(int cellNo);

    public abstract void openAllHeating();

    public abstract void closeAllHeating();

    public abstract void openLight(int cellNo);

    public abstract void closeLight(int cellNo);

    public abstract void openAllLight();

    public abstract void closeAllLight();

    public abstract void openDisinfect(int cellNo);

    public abstract void closeDisinfect(int cellNo);

    public abstract void openAllDisinfect();

    public abstract void closeAllDisinfect();

    public abstract void openIndicatorLight(int cellNo);

    public abstract void closeIndicatorLight(int cellNo);

    public abstract void openAllIndicatorLight();

    public abstract void closeAllIndicatorLight();

    public abstract void setOnHardwareEventListener(ResultListener resultListener);

    public abstract void showLog(LogListener logListener);

    public abstract void saveLog(boolean isSave);

    /**
     * 发送各格口状态（设备ID更改后的初始化信息）：各格口当前的门状态上报物联网平台（AliYunIotUtils）并保存在本地。
     */
    public void sendCellStatus(Context context) {
        // Returns quietly when the subclass reports it is not started, so nothing is posted or
        // saved.
        if (!isStart()) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        // Each cell's lock flag is stored locally and added as N_door. For example, cell 1 open
        // and cell 2 closed post {1_door=1, 2_door=0} in one call after the loop.
        for (Map.Entry<Integer, AUVCabinetCellStatus> entry : getAllCellStatus().entrySet()) {
            saveCellStatus(context, entry.getKey(), SerialPortCommand.COMMAND_CONTROL_DOOR, entry.getValue().isCellLockOpen());
            params.put(entry.getKey() + "_door", entry.getValue().isCellLockOpen() ? 1 : 0);
        }
        AliYunIotUtils.getInstance(context).postProperty(params);
    }

    /**
     * 同步指令结果，属性名为 cellNo + commandSuffix（"_door"、"_light"、"_disinfect"、"_warm"），值为 state（1开 0关）。
     * 成功的结果上报物联网平台（AliYunIotUtils）并保存在本地。
     */
    protected void syncResult(int state, String commandSuffix, int cellNo, boolean success) {
        AUVLogUtil.d(TAG, "syncResult: " + cellNo + commandSuffix + " = " + state + ", success = " + success);
        // Failed results are logged but neither posted nor stored.
        if (!success) {
            return;
        }
        AliYunIotUtils.getInstance(null).postProperty(Collections.singletonMap(cellNo + commandSuffix, state));
        SerialPortCommand command = null;
        // Maps the suffix back to a command. An unknown suffix leaves command null, so the
        // property is still posted but saveCellStatus stores nothing.
        switch (commandSuffix) {
            case "_door":
                command = SerialPortCommand.COMMAND_CONTROL_DOOR;
                break;
            case "_light":
                command = SerialPortCommand.COMMAND_CONTROL_LIGHT;
                break;
            case "_disinfect":
                command = SerialPortCommand.COMMAND_CONTROL_DISINFECT_LIGHT;
                break;
            case "_warm":
                command = SerialPortCommand.COMMAND_CONTROL_HEATING;
                break;
        }
        saveCellStatus(null, cellNo, command, state == 1);
    }

    /**
     * 保存格口状态（以格口号为key），重启后 BaseActivity.initRebootCellState 读回
     */
    protected void saveCellStatus(Context context, int cellNo, SerialPortCommand command, boolean isOpen) {
        if (command == null) {
            return;
        }
        // Read-modify-write keyed by the cell number as a string, e.g. "7". A missing record
        // starts from a new object with default flags.
        String key = String.valueOf(cellNo);
        AUVCabinetCellStatus cellStatus = MMKVUtils.getInstance().getCellStatus(key, AUVCabinetCellStatus.class);
        if (cellStatus == null) {
            cellStatus = new AUVCabinetCellStatus();
        }
        // Only door, light, disinfect and heating update a flag. Any other command returns before
        // writing, leaving the stored record unchanged.
        switch (command) {
            case COMMAND_CONTROL_DOOR:
                cellStatus.setCellLockOpen(isOpen);
                break;
            case COMMAND_CONTROL_LIGHT:
                cellStatus.setCellLightOpen(isOpen);
                break;
            case COMMAND_CONTROL_DISINFECT_LIGHT:
                cellStatus.setCellCleanseOpen(isOpen);
                break;
            case COMMAND_CONTROL_HEATING:
                cellStatus.setCellHeatingOpen(isOpen);
                break;
            default:
                return;
        }
        MMKVUtils.getInstance().putObject(key, cellStatus, AUVCabinetCellStatus.class);
    }

    /**
     * 硬件事件监听
     */
    public interface ResultListener {

        /**
         * 开门指令结果
         *
         * @param msg 消息ID，为空时为请求ID
         */
        void onCommandResult(int cellNo, boolean isSuccess, String msg);

        /**
         * 格口状态变化（门、灯、消毒、加热）
         */
        void cellStatusChangedListener(int cellNo, SerialPortCommand serialPortCommand, boolean isOpen);

        void onException(AUVErrorCode errorBean);

        void onExceptionRecover(AUVErrorRecover errorRecover);

        /**
         * 收到格口关门反馈
         */
        void feedbackDoorClosedListener(int cellNo);
    }

    /**
     * 硬件日志监听（showLog 注册）
     */
    public interface LogListener {
    }
}
