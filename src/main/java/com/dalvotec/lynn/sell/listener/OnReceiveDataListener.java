/*
 * Data callbacks of initSerial: device id, opening progress, parsed cabinet data, raw JSON and
 * open results.
 */
package com.dalvotec.lynn.sell.listener;

import java.util.Map;

/**
 * initSerial(..., OnReceiveDataListener) 的数据回调
 */
public interface OnReceiveDataListener {
    void onDeviceIDListener(String deviceId);

    void onOpenningCellListener(int cabinetID, int cellID);

    /**
     * cellMap is a raw Map, so its element types are not fixed here.
     */
    void onParseCabinetData(int cabinetID, Map cellMap, int status);

    void onReceiveData(String json);

    void onOpenCellFailListener(int cabinetID, int cellID, int code);

    void onOpenCellSuccessListener(int cabinetID, int cellID, int code);
}
