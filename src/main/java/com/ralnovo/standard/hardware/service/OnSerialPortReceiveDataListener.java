/*
 * Callback contract a serial-port service uses to report which boards answered a probe round, each
 * failed or timed-out request, and each parsed reply.
 */
package com.ralnovo.standard.hardware.service;

import com.ralnovo.standard.hardware.model.ErrorCode;
import com.ralnovo.standard.hardware.model.SerialPortRequestData;

import java.util.List;

public interface OnSerialPortReceiveDataListener {
    void onBoardChecked(List<Integer> boardNumberList);
    // 串口数据错误
    void onSerialPortError(SerialPortRequestData serialPortRequestData, ErrorCode errorCode);
    // 收到数据
    void onSerialPortReceiveData(SerialPortRequestData serialPortRequestData);
}
