/*
 * Callback set for open results, per-cabinet status and the device id.
 */
package com.dalvotec.lynn.sell.listener;

import java.util.Map;

/**
 * 柜子回调；onCabinetStatusCallback 在收到一个柜子最后一组状态帧后调用
 */
public interface OnAywCabinetListener {
    /**
     * CellOpenHandler passes code 0 here and in the fail callback.
     */
    void onCellOpenSuccessCallback(int cabinetID, int cellID, int code);

    void onCellOpenFailCallback(int cabinetID, int cellID, int code);

    /**
     * Raw Maps: this signature does not fix their key and value types.
     */
    void onCabinetStatusCallback(int cabinetID, Map cellMap, Map lockedCellMap, int mcuVersion, int errorCode);

    void onDeviceIdListener(String deviceId);
}
