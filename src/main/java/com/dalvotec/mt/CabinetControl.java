/*
 * Wraps one hardware control service behind a disinfection-cabinet facade: door, heating,
 * lighting, UV and status calls are forwarded one-to-one to the service. Each command method
 * returns the constant success code whatever the hardware does. Events flow the other way through
 * setOnCabinetListener, which installs adapters on the hardware service and on the serial
 * operation singleton. Those adapters read the stored listener field when each event arrives and
 * turn selected events into CabinetListener calls. One instance is built eagerly, and its service
 * is fetched once in the private constructor.
 */
package com.dalvotec.mt;

import android.content.Context;

import com.ralnovo.can.hardware.HardwareControlService;
import com.ralnovo.can.hardware.model.CellLightColor;
import com.ralnovo.can.hardware.model.ErrorRecoverModel;
import com.ralnovo.can.hardware.model.HardwareErrorCode;
import com.ralnovo.can.hardware.model.SerialPortCommand;
import com.dalvotec.lynn.sell.bean.SmartCabinetCellBean;
import com.dalvotec.lynn.sell.listener.OnAywCabinetListener;
import com.dalvotec.lynn.sell.serial.SerialOperation;

import java.util.List;
import java.util.Map;

/**
 * 消毒柜控制器
 */
public class CabinetControl {

    /**
     * Built when the class loads, so getInstance never returns null and creating it needs no
     * locking.
     */
    private static CabinetControl control = new CabinetControl();

    private HardwareControlService service;

    /**
     * Returned by init and every command method; it only means the call was handed to the service,
     * not that the hardware succeeded.
     */
    private final int RESPONSE_SUCCESS = 0;

    private final int RESPONSE_CABINET_OUT = -1;

    public static CabinetControl getInstance() {
        return control;
    }

    private CabinetControl() {
        service = HardwareControlService.getInstance();
    }

    public int getMcuVersion() {
        return service.getMcuVersion();
    }

    /**
     * Returns the service's bean for a single cell, whereas getAllCellStatus and
     * getCabinetCellStatus return raw Maps.
     */
    public SmartCabinetCellBean getSmartCabinetBean(int cellId) {
        return service.getCellStatus(cellId);
    }

    /**
     * Package-private and read by the event adapters at the moment each event arrives, so a later
     * assignment, including null, changes where events go without re-registering the adapters.
     */
    CabinetListener listener;

    /**
     * @param context    上下文
     * @param secretId   未使用
     * @param secretKey  传给硬件服务的启动参数
     * @param cellLength 柜 长度
     */
    public int init(Context context, String secretId, String secretKey, List cellLength) {
        // secretId is not forwarded; only secretKey, the cellLength list as given and a fixed true
        // flag reach the service.
        service.start(context, secretKey, cellLength, true);
        return RESPONSE_SUCCESS;
    }

    /**
     * 获取 SDK 版本号
     */
    public String getSDKVersion() {
        return service.getSDKVersion();
    }

    /**
     * 关闭消毒柜制热
     */
    public int closeEntireHeat() {
        service.controlAllHeating(false);
        return RESPONSE_SUCCESS;
    }

    /**
     * 打开消毒柜制热
     */
    public int openEntireHeat() {
        service.controlAllHeating(true);
        return RESPONSE_SUCCESS;
    }

    /**
     * 关闭 某个 柜子 制热
     */
    public int closeCellHeat(int cellId) {
        service.controlHeating(cellId, false);
        return RESPONSE_SUCCESS;
    }

    /**
     * 打开 某个 次柜子 制热
     */
    public int openCellHeat(int cellId) {
        service.controlHeating(cellId, true);
        return RESPONSE_SUCCESS;
    }

    /**
     * 打开 某个 次柜子 灯光
     */
    public int openCellLight(int cellId) {
        service.controlLight(cellId, true);
        return RESPONSE_SUCCESS;
    }

    /**
     * 关闭 某个 次柜子 灯光
     */
    public int closeCellLight(int cellId) {
        service.controlLight(cellId, false);
        return RESPONSE_SUCCESS;
    }

    /**
     * 设置 某个 次柜子 灯光颜色
     */
    public int openCellLight(int cellId, CellLightColor color) {
        // Overload of openCellLight that sets the colour through controlLightColor instead of
        // switching the light on or off.
        service.controlLightColor(cellId, color);
        return RESPONSE_SUCCESS;
    }

    /**
     * 不执行任何操作，直接返回成功
     */
    public int openControlCenter() {
        return RESPONSE_SUCCESS;
    }

    /**
     * 获取所有仓的状态
     */
    public Map getAllCellStatus() {
        return service.getAllCellStatus();
    }

    /**
     * 开启整个柜子
     */
    public int openEntireCell() {
        // Opens every door with one service call rather than by calling openCell for each cell.
        service.openAllDoor();
        return RESPONSE_SUCCESS;
    }

    /**
     * 打开单个柜子
     */
    public int openCell(int cellId) {
        // The service takes an array of door ids, so the single id goes in a one-element array:
        // openCell(5) sends {5}.
        service.openDoor(new int[]{cellId});
        return RESPONSE_SUCCESS;
    }

    /**
     * 获取当前 柜 状态
     */
    public Map getCabinetCellStatus(int cellId) {
        return service.getCabinetCellStatus(cellId);
    }

    /**
     * 开启整个紫外线
     */
    public int openEntireCleanse() {
        service.controlAllDisinfectLight(true);
        return RESPONSE_SUCCESS;
    }

    /**
     * 关闭整个紫外线
     */
    public int closeEntireCleanse() {
        service.controlAllDisinfectLight(false);
        return RESPONSE_SUCCESS;
    }

    /**
     * 打开单个紫外线
     */
    public int openCellCleanse(int cellId) {
        service.controlDisinfectLight(cellId, true);
        return RESPONSE_SUCCESS;
    }

    /**
     * 关闭单个紫外线
     */
    public int closeCellCleanse(int cellId) {
        service.controlDisinfectLight(cellId, false);
        return RESPONSE_SUCCESS;
    }

    /**
     * 关闭整个灯光
     */
    public int closeEntireLight() {
        service.controlAllLight(false);
        return RESPONSE_SUCCESS;
    }

    /**
     * 打开整个灯光
     */
    public int openEntireLight() {
        service.controlAllLight(true);
        return RESPONSE_SUCCESS;
    }

    /**
     * 设置监听
     */
    public void setOnCabinetListener(final CabinetListener listener) {
        // Assigned before the adapters are installed, so the callbacks below find it in the field.
        this.listener = listener;
        // If the hardware service is absent, no hardware events are forwarded, but the serial
        // adapter below is still installed.
        if (service != null) {
            service.setOnHardwareEventListener(new HardwareControlService.OnHardwareEventListener() {
                // Error and recovery events are received here but are not passed to the
                // CabinetListener.
                @Override
                public void onException(HardwareErrorCode errorCode) {

                }

                @Override
                public void onExceptionRecover(ErrorRecoverModel errorRecoverModel) {

                }

                // Status changes pass through with the same three arguments.
                @Override
                public void cellStatusChangedListener(int cellId, SerialPortCommand serialPortCommand, boolean isSuccess) {
                    if (CabinetControl.this.listener != null) {
                        CabinetControl.this.listener.onCellStatusChangedListener(cellId, serialPortCommand, isSuccess);
                    }

                }

                // A command result is split by isSuccess into the open-success or open-fail
                // callback, and errorMessage is dropped: (3, false, msg) becomes
                // onCellOpenFailListener(3).
                @Override
                public void onCommandResult(int cellId, boolean isSuccess, String errorMessage) {
                    if (CabinetControl.this.listener != null) {
                        if (isSuccess) {
                            CabinetControl.this.listener.onCellOpenSuccessListener(cellId);
                        } else {
                            CabinetControl.this.listener.onCellOpenFailListener(cellId);
                        }
                    }
                }

                @Override
                public void feedbackDoorClosed(int doorId) {
                    if (CabinetControl.this.listener != null) {
                        CabinetControl.this.listener.onDoorClosedListener(doorId);
                    }
                }
            });
        }
        // The adapter is installed only when the SerialOperation singleton exists, and of its four
        // callbacks only the device id is forwarded.
        if (SerialOperation.getInstanceof() != null) {
            SerialOperation.getInstanceof().setOnAywCabinetListener(new OnAywCabinetListener() {
                @Override
                public void onCellOpenSuccessCallback(int cabinetID, int cellID, int code) {

                }

                @Override
                public void onCellOpenFailCallback(int cabinetID, int cellID, int code) {

                }

                @Override
                public void onCabinetStatusCallback(int cabinetID, Map cellMap, Map lockedCellMap, int mcuVersion, int errorCode) {

                }

                @Override
                public void onDeviceIdListener(String deviceId) {
                    if (CabinetControl.this.listener != null) {
                        CabinetControl.this.listener.onDeviceIdListener(deviceId);
                    }
                }
            });
        }
    }

    /**
     * Callbacks delivered by the adapters in setOnCabinetListener; each one is invoked only while
     * a non-null listener is stored.
     */
    public interface CabinetListener {
        void onCellOpenSuccessListener(int cellId);

        void onCellOpenFailListener(int cellId);

        /**
         * 返回柜子状态
         */
        void onCellStatusChangedListener(int cellId, SerialPortCommand status, boolean isSuccess);

        /**
         * Fed by the serial operation adapter, not by the hardware service.
         */
        void onDeviceIdListener(String deviceId);

        /**
         * Receives the door id reported by feedbackDoorClosed unchanged.
         */
        void onDoorClosedListener(int doorId);
    }
}
