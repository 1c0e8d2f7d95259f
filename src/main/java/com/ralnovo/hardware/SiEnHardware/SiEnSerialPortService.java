/*
 * Drives a cell-door control board over a serial port by building 5-byte command frames and
 * decoding the replies. Each read or control method calls sendSerialPortData, which passes the
 * frame to the inherited sendDataToSerialPort and returns the pending SerialPortRequestData. When
 * a reply arrives, parseReceivedData dispatches on its command to parseCellStatus or
 * parseControlDoorData. Both parsers check length and checksum, write the outcome back into that
 * same request object and update the shared boardNumberList. That list holds cabinet-wide cell
 * numbers, counted across the boards in getBoardInfoList order.
 */
package com.ralnovo.hardware.SiEnHardware;

import android.util.Log;

import com.ralnovo.standard.hardware.model.BoardInfo;
import com.ralnovo.standard.hardware.model.DoorStatus;
import com.ralnovo.standard.hardware.model.SerialPortCommand;
import com.ralnovo.standard.hardware.model.SerialPortRequestData;
import com.ralnovo.standard.hardware.service.OnSerialPortReceiveDataListener;
import com.ralnovo.utils.DataUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SiEnSerialPortService extends SiEnSerialPortBaseService {

    private final String TAG = SiEnSerialPortService.class.getName();
    /**
     * Cabinet-wide cell numbers kept up to date by both parsers; getBoardNumberList hands out this
     * live list, not a copy.
     */
    private List<Integer> boardNumberList = new ArrayList<>();
    /**
     * Counts set-cell-count results and timeouts together; once it reaches the number of boards,
     * checkHardware runs.
     */
    private int setBoardCellCountCount = 0;

    public SiEnSerialPortService(OnSerialPortReceiveDataListener onSerialPortReceiveDataListener, String serialPort, int baudRate, List<BoardInfo> boardInfoList, boolean needCheckCellCount) {
        super(onSerialPortReceiveDataListener, serialPort, baudRate, boardInfoList, needCheckCellCount);
    }

    @Override
    protected void checkBoard(int boardNo) {
    }

    @Override
    public List<Integer> getBoardNumberList() {
        return boardNumberList;
    }

    @Override
    protected int getSerialPortDelayTime() {
        return 50;
    }

    @Override
    protected int getSerialPortTimeoutTime() {
        return 1000;
    }

    /**
     * Frame layout: head byte, board number, cell number (0 for reads), opcode 0x33 for reads or
     * 0x11 for writes, then the checksum byte. For example, controlFrontDoor with board 1 and cell
     * 5 gives head 0x8a, the board byte from 1, the cell byte from 5, 0x11, then the checksum.
     */
    private SerialPortRequestData sendSerialPortData(int boardNo, boolean isReadCommand, int cellNo, int head, int receiveDataLength, SerialPortCommand serialPortCommand, String messageId) {
        byte[] frame = new byte[5];
        frame[0] = (byte) head;
        frame[1] = DataUtils.HexToByte(DataUtils.IntToHex(boardNo));
        frame[2] = !isReadCommand ? DataUtils.HexToByte(DataUtils.IntToHex(cellNo)) : (byte) 0x00;
        frame[3] = isReadCommand ? (byte) 0x33 : (byte) 0x11;
        // getBCC runs over all five bytes while frame[4] is still 0. The parsers recompute a
        // reply's checksum the same way, by zeroing its last byte first, so sending and checking
        // stay consistent.
        frame[4] = DataUtils.HexToByte(DataUtils.getBCC(frame));

        return sendDataToSerialPort(frame, boardNo, cellNo, serialPortCommand, messageId);
    }

    @Override
    public SerialPortRequestData readDoorStatus(int boardNo, int cellNo) {
        // This is a read frame, so byte 2 is forced to 0 and the opcode is 0x33; cellNo travels
        // only with the request object.
        return sendSerialPortData(boardNo, true, cellNo, 0x80, 3, SerialPortCommand.COMMAND_READ_DOOR_STATUS, "");
    }

    /**
     * 读取所有状态
     *
     * @param boardNo
     * @param cellNo
     * @param count
     * @return
     */
    @Override
    public SerialPortRequestData readAllDoorStatus(int boardNo, int cellNo, int count) {
        // cellNo reaches only sendDataToSerialPort as the cell number. In the frame, byte 2
        // stays 0 because this is a read.
        return sendSerialPortData(boardNo, true, cellNo, 0x80, 3 * count, SerialPortCommand.COMMAND_READ_ALL_DOOR_STATUS, "");
    }

    @Override
    public SerialPortRequestData controlHeating(int boardNo, int cellNo, boolean isOpen) {
        // Only the head byte differs between on and off. setOpen records the requested state on
        // the request object returned to the caller.
        SerialPortRequestData serialPortRequestData = sendSerialPortData(boardNo, false, cellNo, isOpen ? 0x08 : 0x09, cellNo, SerialPortCommand.COMMAND_CONTROL_HEATING, "");
        serialPortRequestData.setOpen(isOpen);
        return serialPortRequestData;
    }

    @Override
    public SerialPortRequestData controlFrontDoor(int boardNo, int cellNo, boolean isOpen, String messageId) {
        // The same head byte, 0x8a, is sent in both cases, and messageId is passed on to
        // sendDataToSerialPort with the request.
        return sendSerialPortData(boardNo, false, cellNo, 0x8a, cellNo, SerialPortCommand.COMMAND_CONTROL_DOOR, messageId);
    }

    @Override
    public SerialPortRequestData controlLight(int boardNo, int cellNo, boolean isOpen) {
        SerialPortRequestData serialPortRequestData = sendSerialPortData(boardNo, false, cellNo, isOpen ? 0x9a : 0x9b, cellNo, SerialPortCommand.COMMAND_CONTROL_LIGHT, "");
        serialPortRequestData.setOpen(isOpen);
        return serialPortRequestData;
    }

    @Override
    public SerialPortRequestData controlDisinfectLight(int boardNo, int cellNo, boolean isOpen) {

        SerialPortRequestData serialPortRequestData = sendSerialPortData(boardNo, false, cellNo, isOpen ? 0x02 : 0x07, cellNo, SerialPortCommand.COMMAND_CONTROL_DISINFECT_LIGHT, "");
        serialPortRequestData.setOpen(isOpen);
        return serialPortRequestData;
    }

    @Override
    public SerialPortRequestData controlIndicator(int boardNo, int cellNo, boolean isOpen) {
        SerialPortRequestData serialPortRequestData = sendSerialPortData(boardNo, false, cellNo, isOpen ? 0x03 : 0x04, cellNo, SerialPortCommand.COMMAND_CONTROL_INDICATOR_LIGHT, "");
        serialPortRequestData.setOpen(isOpen);
        return serialPortRequestData;
    }

    @Override
    public void parseReceivedData(SerialPortRequestData serialPortRequestData) {
        // Success is preset to true. Commands other than the two reads and the door control, such
        // as lights or heating, are therefore reported as successful without the reply being
        // inspected; the two parsers overwrite the flag on failure.
        serialPortRequestData.setSuccess(true);
        switch (serialPortRequestData.getCommand()) {
            case COMMAND_READ_DOOR_STATUS:
            case COMMAND_READ_ALL_DOOR_STATUS:
                parseCellStatus(serialPortRequestData, false);
                break;
            case COMMAND_CONTROL_DOOR:
                parseControlDoorData(serialPortRequestData, false);
                break;
            default:
                break;
        }
    }

    /**
     * 是否检测主板
     *
     * @param boardNo
     * @return
     */
    @Override
    public boolean checkBoardExist(int boardNo) {
        // Any board number counts as present, and no probe frame is sent.
        return true;
    }

    /**
     * 设置完主板的仓门数量后的处理逻辑
     */
    private void onSetBoardCellCountResult() {
        // Example: with three boards, the third result or timeout brings the count to 3, and
        // checkHardware runs.
        setBoardCellCountCount++;
        if (setBoardCellCountCount >= getBoardInfoList().size()) {
            checkHardware();
        }
    }

    /**
     * A timed-out set-cell-count command counts like a result, so a board that never answers
     * cannot keep checkHardware from being reached.
     */
    protected void onSetCellCountCommandTimeout() {
        onSetBoardCellCountResult();
    }

    /**
     * 门状态的解析
     *
     * @param serialPortRequestData
     */
    private void parseCellStatus(SerialPortRequestData serialPortRequestData, boolean isOpen) {
        // A reply needs at least 5 bytes: two leading bytes, at least one status byte, and two
        // trailing bytes, the last being the checksum.
        if (serialPortRequestData.getReceiveDataLength() < 5) {
            // 说明数据不合法，检查协议
            serialPortRequestData.setSuccess(false);
            Log.e(TAG, "parseCellStatus: \r\n AUV控制板流程 - 5-1.接收数据大小不足，失败");
            return;
        }
        // The checksum is the XOR of the reply's bytes before its last one, which holds it.
        byte[] checkDataByte = Arrays.copyOf(serialPortRequestData.getReceiveData(), serialPortRequestData.getReceiveDataLength());
        // Only the copy's checksum slot is zeroed; Arrays.copyOf made a separate array, so the
        // received buffer keeps its checksum for the comparison below.
        checkDataByte[checkDataByte.length - 1] = (byte) 0;
        String checkData = DataUtils.getBCC(checkDataByte);
        if (DataUtils.HexToByte(checkData) != serialPortRequestData.getReceiveData()[serialPortRequestData.getReceiveDataLength() - 1]) {
            // 检验码和接收的检验码不匹配，失败
            serialPortRequestData.setSuccess(false);
            Log.e(TAG, "parseCellStatus: \r\n AUV控制板流程 - 5-1.接收数据校验码和接收的校验码不匹配，失败");
            return;
        }

        Log.i(TAG, "parseCellStatus: \r\n AUV控制板流程 - 5-1.接收数据格式正确，成功接收，开始解析");
        serialPortRequestData.setSuccess(true);

        // The status bytes lie between the two leading and the two trailing bytes. For example, a
        // 7-byte reply gives indices 2 to 4: three bytes covering up to 24 cells.
        int lengthData = serialPortRequestData.getReceiveDataLength() - 4;
        byte[] data = new byte[lengthData];
        for (int i = 0; i < lengthData; i++) {
            data[i] = serialPortRequestData.getReceiveData()[i + 2];
        }

        List<Integer> cellNoList = new ArrayList<>();
        List<DoorStatus> doorStatusList = new ArrayList<>();
        int cellNo = 1;
        // Cells are numbered from the last status byte backwards and, within each byte, from bit 0
        // upwards. For example, a last byte of 0x05 pads to 00000101, marking cell 1 opened, cell
        // 2 closed and cell 3 opened.
        for (int i = data.length - 1; i >= 0; i--) {
            int byteValue = DataUtils.HexToInt(DataUtils.Byte2Hex(data[i]));
            String bits = Integer.toBinaryString(byteValue);
            // Reading the binary digits as a decimal int and formatting with %08d left-pads to
            // eight characters. For example, 0x05 gives "101", which becomes "00000101"; eight
            // ones still fit in an int.
            bits = String.format("%08d", Integer.parseInt(bits));
            Log.i(TAG, "parseCellStatus: \r\n AUV控制板流程 - 5-2.门的二进制状态 = " + bits);

            for (int j = bits.trim().length() - 1; j >= 0; j--) {
                // Bits beyond getCellNoLength are dropped. The break only ends the inner loop, but
                // it fires again at once for every remaining byte, so nothing more is added.
                if (cellNo > serialPortRequestData.getCellNoLength()) {
                    // 超过了主板最大的仓门数量，那么不处理
                    break;
                }
                int doorStatus = bits.charAt(j) - '0';
                DoorStatus status;
                status = doorStatus == 1 ? DoorStatus.DOOR_STATUS_OPENED : DoorStatus.DOOR_STATUS_CLOSED;
                cellNoList.add(cellNo);
                doorStatusList.add(status);
                Log.v(TAG, "parseCellStatus: \r\n AUV控制板流程 - 5-3.CellNo = " + cellNo + "，DoorStatus = " + ((doorStatus == 1) ? "开" : "关"));
                cellNo++;
            }
        }

        // This is the global number of this board's first cell: 1 plus the cell counts of the
        // boards listed before it. For example, with boards of 24 and 12 cells and a reply from
        // the second, start is 25. If the board is not listed, the result is the total of all
        // counts plus 1.
        int boardCellCountStart = 1;
        for (BoardInfo boardInfo : getBoardInfoList()) {
            if (boardInfo.getBoardNo() == serialPortRequestData.getBoardNo()) {
                break;
            }
            boardCellCountStart += boardInfo.getCellCount();
        }

        int indexCellNo = 0;
        // Entry k maps to global number start + k; a non-zero entry adds that number once, and a
        // zero entry removes it.
        for (Integer integerCell : cellNoList) {
            if (integerCell == 0) {

                // The Integer cast selects remove(Object), which removes by value; a plain int
                // would pick remove(int) and remove by index.
                this.boardNumberList.remove((Integer) (boardCellCountStart + indexCellNo));

            } else {
                if (!(this.boardNumberList.contains(boardCellCountStart + indexCellNo))) {
                    this.boardNumberList.add(boardCellCountStart + indexCellNo);
                }

            }
            indexCellNo++;
        }

        DoorStatus[] specialDoorStatusArray = new DoorStatus[doorStatusList.size()];
        for (int i = 0; i < doorStatusList.size(); i++) {
            specialDoorStatusArray[i] = doorStatusList.get(i);
        }
        Log.i(TAG, "parseCellStatus: \r\n AUV控制板流程 - 5-4.doorStatusesLength = " + specialDoorStatusArray.length + ",BoardCellCount = " + serialPortRequestData.getCellNoLength());
        // The statuses reach the caller through the same request object that was passed in.
        serialPortRequestData.setDoorStatusCount(specialDoorStatusArray.length);
        serialPortRequestData.setDoorStatusList(specialDoorStatusArray);
    }

    /**
     * 主板返回控制某个仓门的结果
     *
     * @param serialPortRequestData
     */
    private void parseControlDoorData(SerialPortRequestData serialPortRequestData, boolean isOpen) {
        if (serialPortRequestData.getReceiveDataLength() < 5) {
            // 说明数据不合法，检查协议
            serialPortRequestData.setSuccess(false);
            Log.e(TAG, "parseControlDoorData: \r\n AUV控制板流程 - 5-1.接收数据大小不足，失败");
            return;
        }
        // The checksum is the XOR of the reply's bytes before its last one, which holds it.
        byte[] checkDataByte = Arrays.copyOf(serialPortRequestData.getReceiveData(), serialPortRequestData.getReceiveDataLength());
        checkDataByte[checkDataByte.length - 1] = (byte) 0;
        String checkData = DataUtils.getBCC(checkDataByte);
        if (DataUtils.HexToByte(checkData) != serialPortRequestData.getReceiveData()[serialPortRequestData.getReceiveDataLength() - 1]) {
            // 检验码和接收的检验码不匹配，失败
            serialPortRequestData.setSuccess(false);
            Log.e(TAG, "parseControlDoorData: \r\n AUV控制板流程 - 5-1.接收数据校验码和接收的校验码不匹配，失败");
            return;
        }

        Log.i(TAG, "parseControlDoorData: \r\n AUV控制板流程 - 5-1.接收数据格式正确，成功接收，开始解析");
        serialPortRequestData.setSuccess(true);

        List<Integer> cellNoList = new ArrayList<>();
        List<DoorStatus> doorStatusList = new ArrayList<>();
        // This reply is read in place: byte 2 is taken as the cell number and byte 3 as the door
        // state, and the length check above guarantees both exist.
        byte[] data = serialPortRequestData.getReceiveData();
        int replyCellNo = DataUtils.HexToInt(DataUtils.Byte2Hex(data[2]));
        // Byte 3 decides the outcome: hex 11 means opened with success, 00 means closed with
        // failure, and any other value leaves EXECUTING with success still true.
        DoorStatus status = DoorStatus.DOOR_STATUS_EXECUTING;
        String doorStatus = DataUtils.Byte2Hex(data[3]).trim();
        if (doorStatus.equals("11")) {
            status = DoorStatus.DOOR_STATUS_OPENED;
            serialPortRequestData.setSuccess(true);
        } else if (doorStatus.equals("00")) {
            status = DoorStatus.DOOR_STATUS_CLOSED;
            serialPortRequestData.setSuccess(false);
        }
        cellNoList.add(replyCellNo);
        doorStatusList.add(status);
        Log.i(TAG, "parseControlDoorData: \r\n AUV控制板流程 - 5-2.CellNo = " + replyCellNo + "，DoorStatus = " + status.toString());

        // Same board offset as in parseCellStatus; e.g. 25 for the second of two boards when the
        // first has 24 cells.
        int boardCellCountStart = 1;
        for (BoardInfo boardInfo : getBoardInfoList()) {
            if (boardInfo.getBoardNo() == serialPortRequestData.getBoardNo()) {
                break;
            }
            boardCellCountStart += boardInfo.getCellCount();
        }

        int indexCellNo = 0;
        // There is only one entry, so its index is 0. A reported cell of 0 removes this board's
        // first global number and any other value adds it. For example, with start 25, the number
        // 25 is changed whatever cell was reported.
        for (Integer integerCell : cellNoList) {
            if (integerCell == 0) {

                this.boardNumberList.remove((Integer) (boardCellCountStart + indexCellNo));

            } else {
                if (!(this.boardNumberList.contains(boardCellCountStart + indexCellNo))) {
                    this.boardNumberList.add(boardCellCountStart + indexCellNo);
                }

            }
            indexCellNo++;
        }

        DoorStatus[] specialDoorStatusArray = new DoorStatus[doorStatusList.size()];
        for (int i = 0; i < doorStatusList.size(); i++) {
            specialDoorStatusArray[i] = doorStatusList.get(i);
        }
        serialPortRequestData.setDoorStatusCount(specialDoorStatusArray.length);
        serialPortRequestData.setDoorStatusList(specialDoorStatusArray);
    }
}
