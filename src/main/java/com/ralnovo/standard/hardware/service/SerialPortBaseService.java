/*
 * Drives one serial port as a one-at-a-time request/reply channel for control boards.
 * sendDataToSerialPort writes a frame at once when idle and otherwise queues it. A reply or a
 * timeout then leads to checkNextCommand, which sends the next queued frame, with control commands
 * ahead of door-status reads. A probe round walks boardInfoList one board per request, records
 * boards that answer in boardNumberList, reports absent ones, and repeats after a fixed interval.
 * Timers are Android Handlers, so the object must be built on a thread with a Looper. Subclasses
 * build frames through checkBoard and parse replies in parseReceivedData.
 */
package com.ralnovo.standard.hardware.service;

import android.os.Handler;
import android.os.Message;

import com.ralnovo.standard.hardware.model.BoardInfo;
import com.ralnovo.standard.hardware.model.ErrorCode;
import com.ralnovo.standard.hardware.model.ErrorConstant;
import com.ralnovo.standard.hardware.model.SerialPortCommand;
import com.ralnovo.standard.hardware.model.SerialPortRequestData;
import com.ralnovo.standard.hardware.utils.AndroidUtils;
import com.ralnovo.standard.hardware.utils.SerialPortUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class SerialPortBaseService implements SerialPortService{
    private final String TAG = SerialPortBaseService.class.getName();
    /**
     * The reply-timeout timer posts SERIAL_PORT_TIMEOUT_MESSAGE - 1, that is what 0, on its own
     * Handler, so equal what values on the other Handlers do not collide with it.
     */
    private final int SERIAL_PORT_TIMEOUT_MESSAGE = 1;
    /**
     * Default reply timeout in milliseconds, returned by getSerialPortTimeoutTime; subclasses
     * change it by overriding that getter.
     */
    public  final int SERIAL_PORT_TIMEOUT_TIME = 1000;
    private final int SERIAL_PORT_MESSAGE_DELAY_MESSAGE = 1;
    /**
     * Default pause in milliseconds between a reply arriving and the next queued frame going out.
     */
    private final int SERIAL_PORT_MESSAGE_DELAY_TIME = 10;
    private final int READ_COMMAND_TIMEOUT_COUNT = 3;
    /**
     * Interval between probe rounds: 5 * 60 * 1000 = 300000 ms, counted from the end of the
     * previous round.
     */
    private final int CHECK_BOARD_DURATION = 5 * 60 * 1000;
    private List<BoardInfo> boardInfoList;
    private OnSerialPortReceiveDataListener onSerialPortReceiveDataListener;
    /**
     * Boards that answered a probe; an entry is added on a probe reply and removed only when a
     * probe to that board times out, so starting a new round does not reset it.
     */
    private List<Integer> boardNumberList;
    /**
     * Position in boardInfoList of the board being probed in the current round.
     */
    private int currentBoardCheckIndex;
    /**
     * Incremented once per sendDataToSerialPort call; each request record gets its own UUID
     * separately.
     */
    protected int requestId;
    /**
     * Non-read commands waiting for the port; checkNextCommand drains this before readQueue.
     */
    private List<SerialPortRequestData> sendQueue;
    /**
     * Each service instance keeps its own queue of door-status reads, sent on its own port.
     */
    public  List<SerialPortRequestData> readQueue = new ArrayList<>();
    private List<SerialPortRequestData> timeOutCommandQueue;
    /**
     * True from the moment a frame is written until checkNextCommand finds both queues empty,
     * including the inter-command delay; while true, new frames are queued instead of written.
     */
    private boolean isCommunicating;
    /**
     * The request awaiting a reply; the receive callback and the timeout handler both attribute
     * their result to it.
     */
    protected SerialPortRequestData currentRequestData;
    private SerialPortUtils serialPortUtils;

    /**
     * Field initializers run before this body, so the receive listener and the three Handlers
     * already exist when the optional first probe is sent. needReportWhenReceivedMaxLength and
     * checkBoard are overridable and are called here, before any subclass constructor body has
     * run.
     */
    public SerialPortBaseService(OnSerialPortReceiveDataListener onSerialPortReceiveDataListener,
                                 String serialPortName, int baudRate,
                                 List<BoardInfo> boardInfoList, boolean checkHardwareOnCreate) {
        this.onSerialPortReceiveDataListener = onSerialPortReceiveDataListener;
        this.boardInfoList = boardInfoList;
        serialPortUtils = new SerialPortUtils();
        serialPortUtils.setNeedReportWhenReceivedMaxLength(needReportWhenReceivedMaxLength());
        serialPortUtils.setOnDataReceiveListener(onDataReceiveListener);
        sendQueue = new ArrayList<>();
        timeOutCommandQueue = new ArrayList<>();
        try {
            serialPortUtils.openSerialPort(serialPortName, baudRate);
        } catch (UnknownError e) {
            onSerialPortReceiveDataListener.onSerialPortError(null, ErrorConstant.ERROR_SERIAL_PORT_DESTROY);
            throw new UnknownError("串口打开失败");
        }
        boardNumberList = new ArrayList<>();
        // With checkHardwareOnCreate false, no probe runs and the periodic probe timer starts only
        // after checkHardware is called.
        if (checkHardwareOnCreate) {
            checkHardware();
        }
    }

    protected List<BoardInfo> getBoardInfoList(){
        return boardInfoList;
    }

    /**
     * 检查对应控制板是否在线
     * @param boardNo 控制板号
     * @return 返回true在线，否则不在线
     */
    public boolean checkBoardExist(int boardNo) {
        // 检查硬件
        return boardNumberList.contains(boardNo);
    }

    /**
     * 获取所有在线的控制板号
     * @return 列表
     */
    public List<Integer> getBoardNumberList(){
        return boardNumberList;
    }

    /**
     * 串口停止
     */
    public void stop() {
        // Queued requests are not cleared, so sendQueue and readQueue keep their entries.
        serialPortUtils.closeSerialPort();
        cancelSendDataTimeOutTimer();
        cancelCheckBoardTimer();
        cancelCheckNextCommandTimer();
    }

    /**
     * 查询控制板
     */
    public void checkHardware() {
        // With no configured boards the round ends here, so neither onBoardChecked nor the
        // periodic timer fires.
        if (boardInfoList.size() == 0) {
            return;
        }
        // Restarts at the first board; the later boards are probed one at a time from
        // checkNextBoard after each probe's reply or timeout.
        currentBoardCheckIndex = 0;
        checkBoard(boardInfoList.get(currentBoardCheckIndex).getBoardNo());
    }

    // 发送串口
    protected SerialPortRequestData sendDataToSerialPort(byte[] sendData, int boardNo, int cellNo, SerialPortCommand command, String messageId) {
        SerialPortRequestData serialPortRequestData = new SerialPortRequestData();
        serialPortRequestData.setCommand(command);
        serialPortRequestData.setRequestId(AndroidUtils.getUUID());
        serialPortRequestData.setMessageId(messageId);
        serialPortRequestData.setSendData(sendData);
        serialPortRequestData.setBoardNo(boardNo);
        serialPortRequestData.setCellNo(cellNo);
        // Idle port: write now and arm the reply timeout. Busy port: queue, with door-status reads
        // kept apart so pending control commands overtake them.
        if (!isCommunicating) {
            isCommunicating = true;
            currentRequestData = serialPortRequestData;
            serialPortUtils.sendSerialPort(sendData);
            startSendDataTimeOutTimer();
        } else {
            if (serialPortRequestData.getCommand() != SerialPortCommand.COMMAND_READ_DOOR_STATUS
                    && serialPortRequestData.getCommand() != SerialPortCommand.COMMAND_READ_ALL_DOOR_STATUS) {
                sendQueue.add(serialPortRequestData);
            } else {
                readQueue.add(serialPortRequestData);
            }
        }
        requestId++;
        return serialPortRequestData;
    }

    /**
     * 返回int型数据的两字节数组
     */
    protected byte[] convertIntToByte(int n, boolean highByteFirst) {
        // Splits the low 16 bits into two bytes; highByteFirst true puts the high byte first.
        // Example: n = 0x1234 gives {0x12, 0x34}, and false gives {0x34, 0x12}. The -256 branches
        // give the same bytes a plain cast would.
        byte[] b = new byte[2];
        int t = 256;
        if (n / t > 127) {
            b[(highByteFirst ? 0 : 1)] = (byte) (n / t - 256);
        } else {
            b[(highByteFirst ? 0 : 1)] = (byte) (n / t);
        }
        if (n % t > 127) {
            b[(highByteFirst ? 1 : 0)] = (byte) (n % t - 256);
        } else {
            b[(highByteFirst ? 1 : 0)] = (byte) (n % t);
        }
        return b;
    }

    /**
     * 计算crc并返回字节数据
     *
     * @param data  待计算的数据
     * @param count 参与计算的个数
     * @return 返回字节数据
     */
    protected byte[] convertCrcToBytes(byte[] data, int count, boolean highByteFirst) {
        return convertIntToByte(calculateCrc(data, count), highByteFirst);
    }

    /**
     * 计算crc
     */
    protected int calculateCrc(byte[] dataToCalc, int numberOfBytes) {
        // CRC-16/MODBUS: start at 0xFFFF, XOR in each unsigned byte, then shift right eight times,
        // XORing the reflected polynomial 0xA001 whenever the bit shifted out was 1. Only the
        // first numberOfBytes bytes count, so a frame can hold its own CRC slots after them; the
        // result stays within 0..0xFFFF.
        int CRC = 0x0000ffff;
        int POLYNOMIAL = 0x0000a001;
        int i, j;
        for (i = 0; i < numberOfBytes; i++) {
            int b = dataToCalc[i];
            // Java bytes are signed; adding 256 maps, for example, -1 back to 255 before it is
            // mixed in.
            if (b < 0) {
                b += 256;
            }
            CRC ^= b;
            for (j = 0; j < 8; j++) {
                if ((CRC & 0x00000001) > 0) {
                    CRC >>= 1;
                    CRC ^= POLYNOMIAL;
                } else {
                    CRC >>= 1;
                }
            }
        }
        return CRC;
    }

    // 数据接收回调
    private SerialPortUtils.OnDataReceiveListener onDataReceiveListener = new SerialPortUtils.OnDataReceiveListener() {
        @Override
        public void onDataReceive(byte[] bytes, int length) {
            // Cancelling the timeout first keeps the timeout handler from also reporting this
            // request; the delay timer is restarted at the end whatever the reply held.
            cancelSendDataTimeOutTimer();
            cancelCheckNextCommandTimer();
            // A reply with no pending request is dropped, but the queue still advances.
            if (currentRequestData != null) {
                currentRequestData.setReceiveData(bytes);
                currentRequestData.setReceiveDataLength(length);
                // A second reply byte of 0x09 is treated as an error: a sixth byte of 1 maps to
                // ERROR_SERIAL_PORT_COMM_BREAK and anything else to ERROR_SERIAL_PORT_OFFLINE, and
                // the subclass parser is skipped.
                if(currentRequestData.getReceiveData()[1] == 0x09){
                     ErrorCode errorCode;
                    if (currentRequestData.getReceiveData()[5] == 1) {
                        errorCode = ErrorConstant.ERROR_SERIAL_PORT_COMM_BREAK;
                    } else {
                        errorCode = ErrorConstant.ERROR_SERIAL_PORT_OFFLINE;
                    }
                    onSerialPortReceiveDataListener.onSerialPortError(currentRequestData,errorCode);
                }else {
                    parseReceivedData(currentRequestData);
                    // Probe replies only mark the board online and never reach
                    // onSerialPortReceiveData; a board already listed is not added twice.
                    if (currentRequestData.isCheckHardwareCommand()) {
                        if (!boardNumberList.contains(currentRequestData.getBoardNo())) {
                            boardNumberList.add(currentRequestData.getBoardNo());
                        }
                    } else {
                        if (onSerialPortReceiveDataListener != null) {
                            onSerialPortReceiveDataListener.onSerialPortReceiveData(currentRequestData);
                        }
                    }
                }
            }
            // The next frame goes out only after getSerialPortDelayTime ms, through
            // checkNextCommandHandler.
            startCheckNextCommandTimer();
        }
    };

    // 须重写
    protected abstract void checkBoard(int boardNo);

    protected boolean needUploadBoardUnExist() {
        return true;
    }

    /**
     * Read once, in the constructor, and handed to SerialPortUtils; SerialPortServiceV3 returns
     * true.
     */
    protected boolean needReportWhenReceivedMaxLength() {
        return false;
    }

    // 检查队列
    private Handler checkNextCommandHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            checkNextCommand();
        }
    };

    // 获取命令发送间延时
    protected int getSerialPortDelayTime() {
        return SERIAL_PORT_MESSAGE_DELAY_TIME;
    }

    // 获取接收超时时间
    protected int getSerialPortTimeoutTime() {
        return SERIAL_PORT_TIMEOUT_TIME;
    }

    /**
     * Read each time a round ends, when the next round is scheduled.
     */
    protected int getCheckBoardDuration() {
        return CHECK_BOARD_DURATION;
    }

    // 启动获取下一个命令的定时器
    private void startCheckNextCommandTimer() {
        // Cancelling first keeps at most one pending advance, so two frames are not sent back to
        // back.
        cancelCheckNextCommandTimer();
        checkNextCommandHandler.sendEmptyMessageDelayed(SERIAL_PORT_MESSAGE_DELAY_MESSAGE, getSerialPortDelayTime());
    }

    // 取消获取下一个命令的定时器
    private void cancelCheckNextCommandTimer() {
        checkNextCommandHandler.removeMessages(SERIAL_PORT_MESSAGE_DELAY_MESSAGE);
    }

    // 获取并发送下一个命令
    private void sendNextDataToSerialPort(SerialPortRequestData serialPortRequestData) {
        isCommunicating = true;
        currentRequestData = serialPortRequestData;
        // A null request or one without sendData is skipped by recursing into checkNextCommand,
        // which sends the following item or clears isCommunicating.
        if (serialPortRequestData != null && serialPortRequestData.getSendData() != null) {
            serialPortUtils.sendSerialPort(currentRequestData.getSendData());
            startSendDataTimeOutTimer();
        } else {
            checkNextCommand();
        }
    }

    // 串口命令接收超时定时器
    private Handler sendDataTimeOutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A timeout on an ordinary command goes to the listener as ERROR_SERIAL_PORT_TIMEOUT
            // tagged with board and cell. A timed-out probe drops its board from boardNumberList,
            // unless it is a set-cell-count command, which goes to onSetCellCountCommandTimeout
            // instead.
            if (!currentRequestData.isCheckHardwareCommand()) {
                if (onSerialPortReceiveDataListener != null) {
                    ErrorCode error = ErrorConstant.ERROR_SERIAL_PORT_TIMEOUT;
                    error.setBoardNo(currentRequestData.getBoardNo());
                    error.setCellNo(currentRequestData.getCellNo());
                    onSerialPortReceiveDataListener.onSerialPortError(currentRequestData, error);
                }
            } else {
                if (currentRequestData.isSetCellCountCommand()) {
                    onSetCellCountCommandTimeout();
                } else {
                    boardNumberList.remove(Integer.valueOf(currentRequestData.getBoardNo()));
                }
            }
            // Unlike after a reply, a timeout advances at once, with no inter-command delay.
            checkNextCommand();
        }
    };

    // 获取下一个命令
    private void checkNextCommand() {
        // After a probe, the next board's probe is queued first: isCommunicating is still true, so
        // checkBoard's send lands at the end of sendQueue and is picked up below unless other
        // commands are ahead of it.
        if (currentRequestData != null && currentRequestData.isCheckHardwareCommand()) {
            checkNextBoard();
        }
        // sendQueue has priority; readQueue is served only when no other command waits, and
        // isCommunicating drops only when both queues are empty.
        if (sendQueue.size() > 0) {
            SerialPortRequestData serialPortRequestData = sendQueue.get(0);
            sendQueue.remove(0);
            sendNextDataToSerialPort(serialPortRequestData);
        } else if (readQueue.size() > 0) {
            SerialPortRequestData serialPortRequestData = readQueue.get(0);
            readQueue.remove(0);
            sendNextDataToSerialPort(serialPortRequestData);
        } else {
            isCommunicating = false;
        }
    }

    // 查询控制板
    private void checkNextBoard() {
        // Example: with three configured boards, indexes 1 and 2 are probed from here, and the
        // call after the third board's reply or timeout reaches 3 and closes the round.
        currentBoardCheckIndex++;
        if (currentBoardCheckIndex >= boardInfoList.size()) {
            // Entered only when the counts differ; each configured board that checkBoardExist
            // rejects is reported to the listener as ERROR_SERIAL_PORT_INIT with its board number.
            if (boardNumberList.size() != boardInfoList.size()) {
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < boardInfoList.size(); i++) {
                    if (!checkBoardExist(boardInfoList.get(i).getBoardNo())) {
                        if (stringBuilder.length() > 0) {
                            stringBuilder.append(",");
                        }
                        stringBuilder.append(boardInfoList.get(i).getBoardNo());
                        stringBuilder.append("号");
                        stringBuilder.append("控制板");
                        if (onSerialPortReceiveDataListener != null) {
                            ErrorCode errorCode = ErrorConstant.ERROR_SERIAL_PORT_INIT;
                            errorCode.setBoardNo(boardInfoList.get(i).getBoardNo());
                            onSerialPortReceiveDataListener.onSerialPortError(currentRequestData, errorCode);
                        }
                    }
                }
                stringBuilder.append("不在线");
            }
            // Schedules the next full round, then hands the listener the live boardNumberList
            // rather than a copy.
            startCheckBoardTimer();
            if (onSerialPortReceiveDataListener != null) {
                onSerialPortReceiveDataListener.onBoardChecked(boardNumberList);
            }
        } else {
            checkBoard(boardInfoList.get(currentBoardCheckIndex).getBoardNo());
        }
    }

    public void clearTimeOutQueue() {
        if (timeOutCommandQueue != null) {
            timeOutCommandQueue.clear();
        }
    }

    // 启动串口命令接收超时定时器
    private void startSendDataTimeOutTimer() {
        cancelSendDataTimeOutTimer();
        // Arm and cancel both use what 0, so they always refer to the same pending message.
        sendDataTimeOutHandler.sendEmptyMessageDelayed(SERIAL_PORT_TIMEOUT_MESSAGE - 1, getSerialPortTimeoutTime());
    }

    // 取消串口命令接收超时定时器
    private void cancelSendDataTimeOutTimer() {
        sendDataTimeOutHandler.removeMessages(SERIAL_PORT_TIMEOUT_MESSAGE - 1);
    }

    private void startCheckBoardTimer() {
        cancelCheckBoardTimer();
        // This what 0 is handled only by checkBoardHandler, so it cannot be confused with the
        // timeout message.
        checkBoardHandler.sendEmptyMessageDelayed(0, getCheckBoardDuration());
    }

    // 取消查询控制板定时器
    private void cancelCheckBoardTimer() {
        checkBoardHandler.removeMessages(0);
    }

    private Handler checkBoardHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each firing starts a new probe round from the first board.
            checkHardware();
        }
    };

    /**
     * newLength 要转成的字节数
     * isDesc 是否降序
     */
    protected int calculateIntValue(byte[] data, int offset, int newLength, boolean isDesc) {
        // Big-endian by default; isDesc reads the bytes in reverse, making the last one most
        // significant. Each byte counts unsigned (0..255). Example: {0x01, 0x02} gives 258, or 513
        // with isDesc; {0x00, 0xFF} gives 255. More than four bytes overflow int.
        int ret = 0;
        byte[] newData = new byte[newLength];
        if (isDesc) {
            for (int i = 0; i < newLength; i++) {
                newData[i] = data[offset + newLength - i - 1];
            }
        } else {
            for (int i = 0; i < newLength; i++) {
                newData[i] = data[i + offset];
            }
        }
        for (int i = 0; i < newLength; i++) {
            ret = ret * 256 + (newData[i] & 0xFF);
        }
        return ret;
    }

    /**
     * Hook for subclasses, called from the timeout handler when a set-cell-count probe times out;
     * it does nothing here.
     */
    protected void onSetCellCountCommandTimeout() {
    }

}
