/*
 * Variant of the V3 service that always probes its boards on creation and uses different address
 * and value bytes for the door-status read and the door command. It adds stopTurnOverDoor and
 * reports every board as present.
 */
package com.ralnovo.standard.hardware.service;

import com.ralnovo.standard.hardware.constant.SerialPortConstantV3;
import com.ralnovo.standard.hardware.model.BoardInfo;
import com.ralnovo.standard.hardware.model.SerialPortCommand;
import com.ralnovo.standard.hardware.model.SerialPortRequestData;

import java.util.List;

public class SerialPortServiceV5 extends SerialPortServiceV3{
    public SerialPortServiceV5(OnSerialPortReceiveDataListener onSerialPortReceiveDataListener,
                               String serialPortName, int baudRate, List<BoardInfo> boardInfoList) {
        super(onSerialPortReceiveDataListener, serialPortName, baudRate, boardInfoList,true);
    }

    @Override
    public SerialPortRequestData readDoorStatus(int boardNo, int cellNo) {
        // Reads address 1 with value 2, still tagged COMMAND_READ_DOOR_STATUS, so when the port is
        // busy it queues behind control commands.
        return sendDataToSerialPort(boardNo,true,(byte)1,(byte)2, SerialPortCommand.COMMAND_READ_DOOR_STATUS);
    }

    /**
     * Writes 2 to open and 1 to close, while 0 stops (see stopTurnOverDoor). The interface's
     * four-argument version sends the same.
     */
    public SerialPortRequestData controlFrontDoor(int boardNo, int cellNo, boolean isOpen) {
        return sendDataToSerialPort(boardNo,false, SerialPortConstantV3.CONTROL_DOOR_COMMAND_V5, isOpen ? (byte) 0x02 : (byte) 0x01, SerialPortCommand.COMMAND_CONTROL_DOOR);
    }

    @Override
    public SerialPortRequestData controlFrontDoor(int boardNo, int cellNo, boolean isOpen, String messageId) {
        return controlFrontDoor(boardNo, cellNo, isOpen);
    }

    public void stopTurnOverDoor(int boardNo, int cellNo) {
        // The returned record is discarded, so callers cannot match this command's reply or
        // timeout.
        sendDataToSerialPort(boardNo,false, SerialPortConstantV3.CONTROL_DOOR_COMMAND_V5,SerialPortConstantV3.CONTROL_DOOR_COMMAND_V5_STOP, SerialPortCommand.COMMAND_CONTROL_DOOR);
    }

    /**
     * Always true, so the base checkNextBoard loop finds no missing board and sends no
     * ERROR_SERIAL_PORT_INIT, while boardNumberList still tracks probe replies.
     */
    @Override
    public boolean checkBoardExist(int boardNo) {
        // 默认所有控制板都在线
        return true;
    }
}
