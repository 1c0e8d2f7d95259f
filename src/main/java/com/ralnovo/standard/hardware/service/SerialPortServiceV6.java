/*
 * Builds 8-byte request frames for the multi-board protocol and hands each one to the base class
 * through sendDataToSerialPort. Every public command method funnels into sendCommand with its own
 * opcode, read/write flag and value byte. Each request is tagged with a SerialPortCommand, so
 * parseReceivedData can tell which reply shape to expect. parseReceivedData reads both the sent
 * and the received bytes of a request to set success and, for door reads, the per-cell statuses.
 */
package com.ralnovo.standard.hardware.service;

import com.ralnovo.standard.hardware.constant.SerialPortConstantV6;
import com.ralnovo.standard.hardware.model.BoardInfo;
import com.ralnovo.standard.hardware.model.DoorStatus;
import com.ralnovo.standard.hardware.model.SerialPortCommand;
import com.ralnovo.standard.hardware.model.SerialPortRequestData;

import java.util.List;

/**
 * 多板多路协议（SERIAL_PORT_PROTOCOL_VERSION_06，VERSION_2），帧格式同 V3（Modbus-RTU 风格），
 * 指令字节见 SerialPortConstantV6。
 * <pre>
 * 请求，8 字节：
 *   [0]    控制板号
 *   [1]    0x03 读 / 0x06 写
 *   [2]    指令（SerialPortConstantV6）
 *   [3]    板内格子号，从 1 开始（读门状态时为起始格子；CHANGE_BOARD_COUNT 时为 0）
 *   [4]    0x00
 *   [5]    读门状态：读取的格子数 n；CHANGE_BOARD_COUNT：该板格子数；其他写指令：0x01 开 / 0x00 关
 *   [6..7] CRC-16/Modbus（字节 0..5），低字节在前
 * 回复：
 *   写指令：原样回显请求，8 字节
 *   读门状态：[板号, 0x03, n, 格子 c..c+n-1 的状态各 1 字节（0x01 开，0x00 关）, CRC 低, CRC 高]，共 5 + n 字节
 *   出错：[板号, 0x09, 指令, 格子, 0x00, 0x01 通讯异常 / 其他 离线, CRC 低, CRC 高]（由基类处理）
 *   长度不足或 CRC 不符即失败（读门状态时不取状态）。
 * 检查控制板：向该板发 CHANGE_BOARD_COUNT（格子数），收到回复即在线。
 * 例（1号板）：开 2 号格门 01 06 05 02 00 01 E9 06；读 1~3 号格 01 03 00 01 00 03 54 0B，
 *   2 号格开着时回复 01 03 03 00 01 00 44 1E；4 格板的检查 01 06 0A 00 00 04 8B D1。
 * </pre>
 */
public class SerialPortServiceV6 extends SerialPortBaseService {

    public SerialPortServiceV6(OnSerialPortReceiveDataListener onSerialPortReceiveDataListener,
                               String serialPortName, int baudRate,
                               List<BoardInfo> boardInfoList, boolean checkHardwareOnCreate) {
        super(onSerialPortReceiveDataListener, serialPortName, baudRate, boardInfoList, checkHardwareOnCreate);
    }

    // 检查硬件：设置该板的格子数量，有回复即在线（在基类构造中调用，不能用本类字段）
    @Override
    protected void checkBoard(int boardNo) {
        // Takes the cell count from the board list. If the board number appears more than once,
        // the last entry wins; if it is missing, the check sends 0.
        int cellCount = 0;
        for (BoardInfo boardInfo : getBoardInfoList()) {
            if (boardInfo.getBoardNo() == boardNo) {
                cellCount = boardInfo.getCellCount();
            }
        }
        // Uses cell 0 and an empty message id; per the header, any reply marks the board as
        // online.
        sendCommand(boardNo, 0, false, SerialPortConstantV6.CHANGE_BOARD_COUNT_COMMAND, cellCount, SerialPortCommand.COMMAND_CHECK_HARDWARE, "");
    }

    private SerialPortRequestData sendCommand(int boardNo, int cellNo, boolean isRead, byte command, int value,
                                              SerialPortCommand serialPortCommand, String messageId) {
        byte[] sendData = new byte[8];
        // boardNo, cellNo and value are each cast to a byte, which keeps only the low 8 bits, so
        // they must lie in 0..255; a value of 300 would go out as 44.
        sendData[0] = (byte) boardNo;
        sendData[1] = (byte) (isRead ? 0x03 : 0x06);
        sendData[2] = command;
        sendData[3] = (byte) cellNo;
        sendData[4] = (byte) 0x00;
        sendData[5] = (byte) value;
        // The CRC covers bytes 0..5 only, and its two bytes are placed in the order
        // convertCrcToBytes returns them. Any change to bytes 0..5 after this point would make the
        // frame fail its check.
        byte[] crc = convertCrcToBytes(sendData, 6, false);
        sendData[6] = crc[0];
        sendData[7] = crc[1];
        return sendDataToSerialPort(sendData, boardNo, cellNo, serialPortCommand, messageId);
    }

    @Override
    public SerialPortRequestData readDoorStatus(int boardNo, int cellNo) {
        // Reads a single cell, so the expected reply is 5 + 1 = 6 bytes.
        return sendCommand(boardNo, cellNo, true, SerialPortConstantV6.READ_DOOR_COMMAND, 1, SerialPortCommand.COMMAND_READ_DOOR_STATUS, "");
    }

    // 读取 cellNo 起的 count 个格子的门状态
    @Override
    public SerialPortRequestData readAllDoorStatus(int boardNo, int cellNo, int count) {
        // count travels in byte 5, and parseReceivedData reads it back from there, so it also
        // fixes the expected reply length; e.g. 4 cells need a 9-byte reply.
        return sendCommand(boardNo, cellNo, true, SerialPortConstantV6.READ_DOOR_COMMAND, count, SerialPortCommand.COMMAND_READ_ALL_DOOR_STATUS, "");
    }

    @Override
    public SerialPortRequestData controlFrontDoor(int boardNo, int cellNo, boolean isOpen, String messageId) {
        // The door uses one opcode with open/close in the value byte. Light, disinfect, indicator
        // and heating pick separate open and close opcodes and also send 1 or 0.
        return sendCommand(boardNo, cellNo, false, SerialPortConstantV6.OPEN_DOOR_COMMAND, isOpen ? 1 : 0, SerialPortCommand.COMMAND_CONTROL_DOOR, messageId);
    }

    @Override
    public SerialPortRequestData controlLight(int boardNo, int cellNo, boolean isOpen) {
        return sendCommand(boardNo, cellNo, false, isOpen ? SerialPortConstantV6.OPEN_LIGHT_COMMAND : SerialPortConstantV6.CLOSE_LIGHT_COMMAND,
                isOpen ? 1 : 0, SerialPortCommand.COMMAND_CONTROL_LIGHT, "");
    }

    @Override
    public SerialPortRequestData controlDisinfectLight(int boardNo, int cellNo, boolean isOpen) {
        return sendCommand(boardNo, cellNo, false, isOpen ? SerialPortConstantV6.OPEN_DISINFECT_LIGHT_COMMAND : SerialPortConstantV6.CLOSE_DISINFECT_LIGHT_COMMAND,
                isOpen ? 1 : 0, SerialPortCommand.COMMAND_CONTROL_DISINFECT_LIGHT, "");
    }

    @Override
    public SerialPortRequestData controlIndicator(int boardNo, int cellNo, boolean isOpen) {
        return sendCommand(boardNo, cellNo, false, isOpen ? SerialPortConstantV6.OPEN_INDICATOR_LIGHT_COMMAND : SerialPortConstantV6.CLOSE_INDICATOR_LIGHT_COMMAND,
                isOpen ? 1 : 0, SerialPortCommand.COMMAND_CONTROL_INDICATOR_LIGHT, "");
    }

    @Override
    public SerialPortRequestData controlHeating(int boardNo, int cellNo, boolean isOpen) {
        return sendCommand(boardNo, cellNo, false, isOpen ? SerialPortConstantV6.OPEN_HEATING_COMMAND : SerialPortConstantV6.CLOSE_HEATING_COMMAND,
                isOpen ? 1 : 0, SerialPortCommand.COMMAND_CONTROL_HEATING, "");
    }

    // 解析返回数据：检查长度和 CRC，读门状态时逐格取状态（第 i 个为格子 cellNo + i）
    @Override
    public void parseReceivedData(SerialPortRequestData serialPortRequestData) {
        byte[] data = serialPortRequestData.getReceiveData();
        boolean isRead = serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_READ_DOOR_STATUS
                || serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_READ_ALL_DOOR_STATUS;
        // For writes, byte 5 holds the on/off value or the cell count; it is used as a count only
        // when the request was a door read.
        int count = serialPortRequestData.getSendData()[5] & 0xFF;
        int length = isRead ? 5 + count : 8;
        // A short reply or a CRC mismatch fails the request before any status is read. The
        // received CRC is rebuilt low byte first and compared with calculateCrc over all bytes
        // before it. E.g. reading cells 1..3 expects 5 + 3 = 8 bytes, with the CRC in bytes 6 and
        // 7.
        if (serialPortRequestData.getReceiveDataLength() < length
                || calculateCrc(data, length - 2) != ((data[length - 2] & 0xFF) | (data[length - 1] & 0xFF) << 8)) {
            serialPortRequestData.setSuccess(false);
            return;
        }
        if (isRead) {
            DoorStatus[] doorStatuses = new DoorStatus[count];
            for (int i = 0; i < count; i++) {
                // Status bytes start at index 3; only 0x01 counts as opened and any other value as
                // closed. So the sample reply 01 03 03 00 01 00 gives closed, opened, closed for
                // cells 1..3.
                doorStatuses[i] = data[3 + i] == 0x01 ? DoorStatus.DOOR_STATUS_OPENED : DoorStatus.DOOR_STATUS_CLOSED;
            }
            serialPortRequestData.setDoorStatusList(doorStatuses);
            serialPortRequestData.setDoorStatusCount(count);
        }
        serialPortRequestData.setSuccess(true);
    }
}
