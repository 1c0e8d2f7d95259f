/*
 * Implements the service for a board protocol in which every command is a fixed 8-byte frame:
 * board number, read or write code, a zero byte, an address, a zero byte, a value, then the CRC
 * low byte and high byte. Each public command picks an address, a value and a command tag and
 * passes them to the frame builder, which hands the frame to the base class's send-or-queue logic.
 * A reply counts as successful when at least 7 bytes arrive.
 */
package com.ralnovo.standard.hardware.service;

import com.ralnovo.standard.hardware.constant.SerialPortConstantV3;
import com.ralnovo.standard.hardware.model.BoardInfo;
import com.ralnovo.standard.hardware.model.SerialPortCommand;
import com.ralnovo.standard.hardware.model.SerialPortRequestData;

import java.util.List;

public class SerialPortServiceV3 extends SerialPortBaseService{
    /**
     * Both delays are 5 ms, so door commands and other commands wait the same time before the next
     * frame.
     */
    private final int DOOR_COMMAND_DELAY = 5;
    private final int NORMAL_COMMAND_DELAY = 5;

    public SerialPortServiceV3(OnSerialPortReceiveDataListener onSerialPortReceiveDataListener,
                                String serialPortName, int baudRate,
                                List<BoardInfo> boardInfoList, boolean checkHardwareOnCreate) {
        super(onSerialPortReceiveDataListener, serialPortName, baudRate, boardInfoList, checkHardwareOnCreate);
    }

    @Override
    protected int getSerialPortDelayTime() {
       // The pause depends on the command just answered; with no current request the normal delay
       // applies.
       if(currentRequestData == null){
            return  NORMAL_COMMAND_DELAY;
        }
        SerialPortCommand requestCommand = currentRequestData.getCommand();
        if (requestCommand == SerialPortCommand.COMMAND_CONTROL_DOOR) {
            return DOOR_COMMAND_DELAY;
        }
        return NORMAL_COMMAND_DELAY;
    }

    @Override
    protected boolean needReportWhenReceivedMaxLength() {
        return true;
    }

    // 检查硬件
    @Override
    protected void checkBoard(int boardNo){
        // A probe is a read of the hardware-check address with value 1; its reply or timeout
        // drives checkNextBoard in the base class.
        sendDataToSerialPort(boardNo,true,SerialPortConstantV3.CHECK_HARDWARE_COMMAND,(byte)1, SerialPortCommand.COMMAND_CHECK_HARDWARE);
    }

    /**
     * 转发类收发串口数据
     */
    protected SerialPortRequestData sendDataToSerialPort(int boardNo,boolean isRead, byte address, byte value, SerialPortCommand command) {
        // Example: board 3 writing value v to address a gives {3, write code, 0, a, 0, v, crcLo,
        // crcHi}; the CRC covers the first 6 bytes and is stored low byte first.
        int len = 8;
        byte[] sendData = new byte[len];
        sendData[0] = (byte) boardNo;
        sendData[1] = isRead ? SerialPortConstantV3.READ_COMMAND : SerialPortConstantV3.WRITE_COMMAND;
        sendData[2] = (byte) 0x00;
        sendData[3] = address;
        sendData[4] = (byte) 0x00;
        sendData[5] = value;
        byte[] crc = convertCrcToBytes(sendData, len - 2,false);
        sendData[6] = crc[0];
        sendData[7] = crc[1];
        // Cell number is fixed at 1 and messageId is empty, so the cellNo and messageId that
        // callers pass do not reach the request record.
        return sendDataToSerialPort(sendData,boardNo,1, command, "");
    }

    // 检查锁状态
    @Override
    public SerialPortRequestData readDoorStatus(int boardNo, int cellNo) {
        // Queued in readQueue when the port is busy, so pending control commands go first.
        return sendDataToSerialPort(boardNo,true,SerialPortConstantV3.READ_DOOR_COMMAND,(byte)1, SerialPortCommand.COMMAND_READ_DOOR_STATUS);
    }

    // 控制前门
    @Override
    public SerialPortRequestData controlFrontDoor(int boardNo, int cellNo, boolean isOpen, String messageId) {
        // A write to the door address; cellNo and messageId are not used in the frame.
        return sendDataToSerialPort(boardNo,false, SerialPortConstantV3.CONTROL_DOOR_COMMAND, isOpen ? SerialPortConstantV3.COMMAND_STATUS_ON : SerialPortConstantV3.COMMAND_STATUS_OFF, SerialPortCommand.COMMAND_CONTROL_DOOR);
    }

    @Override
    public SerialPortRequestData readAllDoorStatus(int boardNo, int cellNo, int count) {
        // Returns null and sends nothing for this protocol, so callers must handle the null.
        return null;
    }

    // 控制灯光
    @Override
    public SerialPortRequestData controlLight(int boardNo, int cellNo, boolean isOpen) {
        SerialPortRequestData serialPortRequestData = sendDataToSerialPort(boardNo,false, SerialPortConstantV3.CONTROL_LIGHT_COMMAND, isOpen ? SerialPortConstantV3.COMMAND_STATUS_ON : SerialPortConstantV3.COMMAND_STATUS_OFF, SerialPortCommand.COMMAND_CONTROL_LIGHT);
        // Stores the requested on/off state on the record, which is later passed to the listener.
        serialPortRequestData.setOpen(isOpen);
        return serialPortRequestData;
    }

    @Override
    public SerialPortRequestData controlIndicator(int boardNo, int cellNo, boolean isOpen) {
        return sendDataToSerialPort(boardNo,false, (byte) 0x03, isOpen ? (byte) 0x01 : (byte) 0x00, SerialPortCommand.COMMAND_CONTROL_INDICATOR_LIGHT);
    }

    @Override
    public SerialPortRequestData controlDisinfectLight(int boardNo, int cellNo, boolean isOpen) {
        SerialPortRequestData serialPortRequestData = sendDataToSerialPort(boardNo,false, SerialPortConstantV3.CONTROL_DISINFECT_LIGHT_COMMAND, isOpen ? SerialPortConstantV3.COMMAND_STATUS_ON : SerialPortConstantV3.COMMAND_STATUS_OFF, SerialPortCommand.COMMAND_CONTROL_DISINFECT_LIGHT);
        serialPortRequestData.setOpen(isOpen);
        return serialPortRequestData;
    }

    @Override
    public SerialPortRequestData controlHeating(int boardNo, int cellNo, boolean isOpen) {
        return sendDataToSerialPort(boardNo,false, SerialPortConstantV3.CONTROL_HEATING_COMMAND, isOpen ? SerialPortConstantV3.COMMAND_STATUS_ON : SerialPortConstantV3.COMMAND_STATUS_OFF, SerialPortCommand.COMMAND_CONTROL_HEATING);
    }

    // 检查异常
    public SerialPortRequestData checkException(int boardNo, int cellNo, boolean isOpen) {
        // Sends the same frame as controlLight but tags it COMMAND_CHECK_EXCEPTION_OPEN or
        // COMMAND_CHECK_EXCEPTION_CLOSE, so the listener can tell these replies apart from
        // ordinary light commands.
        SerialPortRequestData serialPortRequestData = sendDataToSerialPort(boardNo,false, SerialPortConstantV3.CONTROL_LIGHT_COMMAND, isOpen ? SerialPortConstantV3.COMMAND_STATUS_ON : SerialPortConstantV3.COMMAND_STATUS_OFF, isOpen ? SerialPortCommand.COMMAND_CHECK_EXCEPTION_OPEN : SerialPortCommand.COMMAND_CHECK_EXCEPTION_CLOSE);
        serialPortRequestData.setOpen(isOpen);
        return serialPortRequestData;
    }

    // 解析返回数据
    @Override
    public void parseReceivedData(SerialPortRequestData serialPortRequestData) {
        // When the base receive path calls this, the argument is currentRequestData, so setting
        // the command again leaves it unchanged; replies shorter than 7 bytes leave success
        // untouched.
        if(serialPortRequestData != null && serialPortRequestData.getReceiveData().length >= 7){
            serialPortRequestData.setSuccess(true); // 格式正确
            serialPortRequestData.setCommand(currentRequestData.getCommand());
        }
    }
}
