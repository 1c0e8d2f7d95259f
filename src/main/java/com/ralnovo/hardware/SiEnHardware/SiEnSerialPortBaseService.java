/*
 * Queues commands for control boards on one serial port and sends them strictly one at a time.
 * sendDataToSerialPort enqueues a request, checkNextCommand takes the head of sendQueue (or of
 * readQueue once sendQueue is empty), and sendNextDataToSerialPort writes it and arms a reply
 * timeout. A reply reaches onDataReceive, which parses it, then either records the board as
 * present or passes it to the listener, and schedules the next command after a short delay. A
 * timeout reports an error and moves on at once. isCommunicating and currentRequestData mark the
 * single command in flight, and checkHardware asks every configured board to answer, repeating on
 * a timer.
 */
package com.ralnovo.hardware.SiEnHardware;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralnovo.standard.hardware.model.BoardInfo;
import com.ralnovo.standard.hardware.model.ErrorCode;
import com.ralnovo.standard.hardware.model.ErrorConstant;
import com.ralnovo.standard.hardware.model.SerialPortCommand;
import com.ralnovo.standard.hardware.model.SerialPortRequestData;
import com.ralnovo.standard.hardware.service.OnSerialPortReceiveDataListener;
import com.ralnovo.standard.hardware.service.SerialPortService;
import com.ralnovo.standard.hardware.utils.AndroidUtils;
import com.ralnovo.utils.AUVLogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses implement checkBoard and build the frames they pass to sendDataToSerialPort, using
 * the CRC and byte helpers below.
 */
public abstract class SiEnSerialPortBaseService implements SerialPortService {


    /**
     * The timeout handler posts and removes what = SERIAL_PORT_TIMEOUT_MESSAGE - 1, which is 0.
     * The same what values on different handlers do not clash, because removeMessages only touches
     * its own handler's queue.
     */
    private final int SERIAL_PORT_TIMEOUT_MESSAGE = 1;
    public final int SERIAL_PORT_TIMEOUT_TIME = 1000;

    private final int SERIAL_PORT_MESSAGE_DELAY_MESSAGE = 1;
    private final int SERIAL_PORT_MESSAGE_DELAY_TIME = 10;

    private final int READ_COMMAND_TIMEOUT_COUNT = 3;

    /**
     * Each instance keeps its own queue, so reads are sent on the port they were made for.
     * stop() clears it.
     */
    public List<SerialPortRequestData> readQueue = new ArrayList<>();

    private final String TAG = SiEnSerialPortBaseService.class.getName();

    /**
     * 5 * 60 * 1000 = 300000 ms between automatic board checks.
     */
    private final int CHECK_BOARD_DURATION = 5 * 60 * 1000;

    private SiEnSerialPortUtils serialPortUtils;
    private List<BoardInfo> boardInfoList;

    private List<SerialPortRequestData> sendQueue;
    private List<SerialPortRequestData> timeOutCommandQueue;
    /**
     * 当前请求数据
     */
    protected SerialPortRequestData currentRequestData;
    /**
     * 请求的ID
     */
    protected int requestId;
    /**
     * True from the moment a command is taken off a queue until checkNextCommand finds both queues
     * empty. While true, new requests only enqueue and are sent later by the reply or timeout
     * path.
     */
    private boolean isCommunicating;
    /**
     * Loop index of checkHardware, kept as a field. After the loop it equals boardInfoList.size().
     */
    private int currentBoardCheckIndex;

    /**
     * 串口回调
     */
    private OnSerialPortReceiveDataListener onSerialPortReceiveDataListener;
    /**
     * Boards whose check-hardware command got a reply, with no timeout since. Entries are added
     * only in onDataReceive and removed only by the timeout handler.
     */
    private List<Integer> boardNumberList;

    /**
     * Field initializers, including the three Handlers and onDataReceiveListener, run before this
     * body, so they exist when it registers the listener and calls checkHardware. Each Handler()
     * binds to the constructing thread's Looper, so the instance must be built on a thread that
     * has one, and all timer callbacks run there.
     */
    public SiEnSerialPortBaseService(
            OnSerialPortReceiveDataListener onSerialPortReceiveDataListener,
            String serialPort, int baudRate, List<BoardInfo> boardInfoList, boolean needCheckBoardWhenStart) {
        this.onSerialPortReceiveDataListener = onSerialPortReceiveDataListener;
        this.boardInfoList = boardInfoList;
        serialPortUtils = new SiEnSerialPortUtils();
        // This override is called during base construction, before any subclass field initializers
        // have run.
        serialPortUtils.setNeedReportWhenReceivedMaxLength(needReportWhenReceivedMaxLength());
        serialPortUtils.setOnDataReceiveListener(onDataReceiveListener);
        sendQueue = new ArrayList<>();
        timeOutCommandQueue = new ArrayList<>();

        // If opening fails, the listener is told with a null request, and the error is rethrown so
        // no instance is obtained.
        try {
            serialPortUtils.openSerialPort(serialPort, baudRate);
        } catch (UnknownError e) {
            onSerialPortReceiveDataListener.onSerialPortError(null, ErrorConstant.ERROR_SERIAL_PORT_DESTROY);
            throw new UnknownError("串口打开失败");
        }
        boardNumberList = new ArrayList<>();
        // When false, no board counts as present until checkHardware is called.
        if (needCheckBoardWhenStart) {
            checkHardware();
        }
    }

    /**
     * 检测板子是否存在
     *
     * @param boardNo
     */
    protected abstract void checkBoard(int boardNo);

    /**
     * 定时检测硬件状态的间隔（毫秒）
     */
    protected int getCheckBoardDuration() {
        return CHECK_BOARD_DURATION;
    }

    protected int getSerialPortDelayTime() {
        return SERIAL_PORT_MESSAGE_DELAY_TIME;
    }

    protected int getSerialPortTimeoutTime() {
        return SERIAL_PORT_TIMEOUT_TIME;
    }

    protected List<BoardInfo> getBoardInfoList() {
        return boardInfoList;
    }

    protected boolean needReportWhenReceivedMaxLength() {
        return false;
    }

    protected boolean needUploadBoardUnExist() {
        return true;
    }

    @Override
    public boolean checkBoardExist(int boardNo) {
        // True only after this board answered a check-hardware command and has not timed out on
        // any command since.
        return boardNumberList.contains(boardNo);
    }

    /**
     * 检测成功过的板子号
     *
     * @return
     */
    @Override
    public List<Integer> getBoardNumberList() {
        // Returns the live list, so changes made by the caller affect checkBoardExist.
        return boardNumberList;
    }

    @Override
    public void stop() {
        if (serialPortUtils != null) {
            serialPortUtils.closeSerialPort();
            serialPortUtils = null;
        }
        cancelSendDataTimeOutTimer();
        cancelCheckBoardTimer();
        cancelCheckNextCommandTimer();
        if (sendQueue != null) {
            sendQueue.clear();
        }
        if (readQueue != null) {
            readQueue.clear();
        }
        isCommunicating = false;
    }

    @Override
    public void checkHardware() {
        if (boardInfoList.size() == 0) {
            return;
        }
        // Every configured board is checked, and the check repeats every getCheckBoardDuration()
        // ms. An empty board list does nothing.
        for (currentBoardCheckIndex = 0; currentBoardCheckIndex < boardInfoList.size(); currentBoardCheckIndex++) {
            // Each call runs before the timer starts. Requests it queues go out one by one through
            // the normal send path.
            checkBoard(boardInfoList.get(currentBoardCheckIndex).getBoardNo());
        }
        startCheckBoardTimer();
    }


    // 串口控制板代码
    protected SerialPortRequestData sendDataToSerialPort(byte[] sendData, int boardNo, int cellNo, SerialPortCommand command,
                                                         String messageId) {
        SerialPortRequestData serialPortRequestData = new SerialPortRequestData();
        serialPortRequestData.setCommand(command);
        // The request ID is a fresh UUID per request and is separate from the requestId counter
        // field.
        serialPortRequestData.setRequestId(AndroidUtils.getUUID());
        serialPortRequestData.setMessageId(messageId);
        serialPortRequestData.setSendData(sendData);
        serialPortRequestData.setBoardNo(boardNo);
        serialPortRequestData.setCellNo(cellNo);
        // Door-status reads go to the lower-priority readQueue. Every other command goes to
        // sendQueue.
        if (serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_READ_DOOR_STATUS
                || serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_READ_ALL_DOOR_STATUS) {
            readQueue.add(serialPortRequestData);
            Log.i(TAG, "sendDataToSerialPort: \r\n AUV控制板流程 - 1-2.添加到readQueue队列：serialPortRequestData = "
                    + serialPortRequestData.getBoardNo() + "," + serialPortRequestData.getCellNo()
                    + ",readQueueSize = " + readQueue.size());
        } else {
            sendQueue.add(serialPortRequestData);
            Log.i(TAG, "sendDataToSerialPort: \r\n AUV控制板流程 - 1-2.添加到sendQueue队列：serialPortRequestData = "
                    + serialPortRequestData.getBoardNo() + "," + serialPortRequestData.getCellNo()
                    + ",sendQueueSize = " + sendQueue.size());
        }
        // Rises by one for each request queued here.
        requestId++;
        // If a command is in flight, this one just waits its turn. Otherwise sending starts
        // synchronously inside this call.
        if (!isCommunicating) {
            checkNextCommand();
        }
        return serialPortRequestData;
    }

    /**
     * 获取校验码，并转换成byte数组
     */
    protected byte[] convertCrcToBytes(byte[] bytes, int length, boolean isHighByteFirst) {
        // The CRC is computed over the first length bytes. Passing false puts the low byte first,
        // the order Modbus RTU frames carry it in.
        int crc = calculateCrc(bytes, length);
        return convertIntToByte(crc, isHighByteFirst);
    }

    /**
     * 把int的低16位拆成两个byte
     *
     * @param value        int值
     * @param isHighByteFirst 为true时高位字节在data[0]，低位字节在data[1]；为false时相反
     * @return
     */
    protected byte[] convertIntToByte(int value, boolean isHighByteFirst) {
        byte[] data = new byte[2];
        // For example, crc 0x1234 = 4660 gives H = 18 (0x12) and L = 52 (0x34), so high-first
        // yields {0x12, 0x34}. Values above 127 are shifted to the signed byte with the same bits.
        int H = value / 256;
        data[(isHighByteFirst ? 0 : 1)] = (byte) (H > 127 ? H - 256 : H);
        int L = value % 256;
        data[(isHighByteFirst ? 1 : 0)] = (byte) (L > 127 ? L - 256 : L);
        return data;

    }

    /***
     * Modbus CRC16 校验：初始值 0xFFFF，多项式 0xA001
     * @param array 需要做校验的数组
     * @param length 需要做校验的数组长度
     * @return
     */

    protected int calculateCrc(byte[] array, int length) {
        // The register starts at 0xFFFF and only shifts right or XORs with 16-bit values, so the
        // result stays in 0..0xFFFF. A length of 0 returns 0xFFFF, and length must not exceed
        // array.length.
        int crc = 0xffff, value;
        int b, num;
        for (int i = 0; i < length; i++) {
            // 1、取当前字节的无符号值
            value = array[i];

            // This gives the same value as array[i] & 0xFF.
            if (array[i] < 0) {
                value += 256;
            }
            // 2、把数据帧字节数据与 CRC 寄存器数据按位异或
            crc =crc ^ value;
            for (b = 0; b < 8; b++) {
                num = crc & 1;
                // 3、把 CRC 寄存器右移一位
                crc = crc >> 1;
                // The bit tested is the one shifted out. The polynomial is applied only when that
                // bit was 1.
                if (num > 0) {
                    // 4、如果移出的值为 1，则 CRC 寄存器里的数据与多项式 0XA001 异或
                    crc = crc ^ 0xa001;
                }
            }
        }
        return crc;
    }

    /**
     * 串口数据监听器
     */
    private SiEnSerialPortUtils.OnDataReceiveListener onDataReceiveListener = new SiEnSerialPortUtils.OnDataReceiveListener() {
        @Override
        public void onDataReceive(byte[] receiveData, int dataLength) {
            // Both timers are cancelled first, so a pending timeout cannot also fire for a command
            // that has just been answered.
            cancelSendDataTimeOutTimer();
            cancelCheckNextCommandTimer();
            // Stays null until the first command is sent. Data arriving then is ignored, but a
            // next-command check is still scheduled.
            if (currentRequestData != null) {
                currentRequestData.setReceiveData(receiveData);
                currentRequestData.setReceiveDataLength(dataLength);
                try {
                    Log.i(TAG, "onDataReceive: \r\n AUV控制板流程 - 5.第一层解析接收到的数据：返回的格子列表和门的状态的列表");
                    parseReceivedData(currentRequestData);
                    // Check-hardware replies only mark the board present. Duplicates are not
                    // added, and the listener never sees these replies.
                    if (currentRequestData.isCheckHardwareCommand()) {
                        if (!boardNumberList.contains(currentRequestData.getBoardNo())) {
                            boardNumberList.add(currentRequestData.getBoardNo());
                        }
                    } else {
                        if (onSerialPortReceiveDataListener != null) {
                            onSerialPortReceiveDataListener.onSerialPortReceiveData(currentRequestData);
                        }
                    }

                } catch (Exception e) {
                    // A parse failure is reported with code -1 and the exception message. Sending
                    // still continues through the timer below.
                    onSerialPortReceiveDataListener.onSerialPortError(currentRequestData, new ErrorCode(-1, e.getMessage()));
                    Log.e(TAG, "onDataReceive: \r\n AUV控制板流程 - 5.第一层解析接收到的数据异常 = " + e.getMessage());
                }
            }
            // The next command goes out getSerialPortDelayTime() ms after this reply, which is 10
            // ms unless overridden.
            startCheckNextCommandTimer();
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler checkNextCommandHandler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            checkNextCommand();
        }
    };

    /**
     * 启动判断继续发送的计时器
     */
    private void startCheckNextCommandTimer() {
        // Cancelling first keeps at most one pending next-command check.
        cancelCheckNextCommandTimer();
        checkNextCommandHandler.sendEmptyMessageDelayed(SERIAL_PORT_MESSAGE_DELAY_MESSAGE, getSerialPortDelayTime());
    }

    /**
     * 取消判断继续发送的计时器
     */
    private void cancelCheckNextCommandTimer() {
        checkNextCommandHandler.removeMessages(SERIAL_PORT_MESSAGE_DELAY_MESSAGE);
    }

    /**
     * 发送下一条命令
     *
     * @param serialPortRequestData
     */
    private void sendNextDataToSerialPort(SerialPortRequestData serialPortRequestData) {
        // This is set before the null check, so requests queued during the send only enqueue.
        isCommunicating = true;
        currentRequestData = serialPortRequestData;
        // A null request, or one with no bytes, is skipped and the next one tried at once by
        // recursion, with no timeout armed.
        if (serialPortRequestData == null || serialPortRequestData.getSendData() == null) {
            checkNextCommand();
        } else {
            Log.i(TAG, "sendNextDataToSerialPort: \r\n AUV控制板流程 - 2.队列顺序发送命令：BoardNo = " + serialPortRequestData.getBoardNo()
                    + "，cellNo = " + serialPortRequestData.getCellNo());
            serialPortUtils.sendSerialPort(serialPortRequestData.getSendData());
            // If no reply arrives within getSerialPortTimeoutTime() ms (1000 by default),
            // sendDataTimeOutHandler fires.
            startSendDataTimeOutTimer();
        }
    }

    /**
     * 启动定时检测格子硬件的计时器
     */
    private void startCheckBoardTimer() {
        cancelCheckBoardTimer();
        // Cancelling first keeps exactly one periodic check pending, even when checkHardware is
        // also called from outside.
        checkBoardHandler.sendEmptyMessageDelayed(0, getCheckBoardDuration());
    }

    /**
     * 清空超时队列
     */
    @Override
    public void clearTimeOutQueue() {
        if (timeOutCommandQueue != null) {
            timeOutCommandQueue.clear();
        }
    }


    /**
     * 检查队列中是否还有需要发送的命令，先发sendQueue，再发readQueue
     */
    private void checkNextCommand() {
        // Both queues are FIFO, taken from index 0. Every pending sendQueue entry goes before any
        // door-status read, so a steady stream of other commands delays reads.
        if (sendQueue.size() > 0) {
            SerialPortRequestData serialPortRequestData = sendQueue.get(0);
            sendQueue.remove(0);
            sendNextDataToSerialPort(serialPortRequestData);
        } else if (readQueue.size() > 0) {
            SerialPortRequestData serialPortRequestData = readQueue.get(0);
            readQueue.remove(0);
            sendNextDataToSerialPort(serialPortRequestData);
        } else {
            // Clearing the flag lets the next sendDataToSerialPort start sending directly.
            isCommunicating = false;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler sendDataTimeOutHandler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A reply did not arrive within getSerialPortTimeoutTime() ms. The listener gets
            // ERROR_SERIAL_PORT_TIMEOUT for any command but a board check, and the board is dropped
            // from the detected list, so checkBoardExist returns false until a check-hardware
            // command for it is answered again. Sending then moves on at once, with no 10 ms gap.
            AUVLogUtil.d(TAG, "sendDataTimeOutHandler: \r\n AUV控制板流程 - 4.超时" + getSerialPortTimeoutTime() + "ms，boardNo = " + currentRequestData.getBoardNo()
                    + ",cellNo = " + currentRequestData.getCellNo() + "，自动检测执行下一条命令");
            if (!currentRequestData.isCheckHardwareCommand() && onSerialPortReceiveDataListener != null) {
                ErrorCode error = ErrorConstant.ERROR_SERIAL_PORT_TIMEOUT;
                error.setBoardNo(currentRequestData.getBoardNo());
                error.setCellNo(currentRequestData.getCellNo());
                onSerialPortReceiveDataListener.onSerialPortError(currentRequestData, error);
            }
            // Integer.valueOf makes remove(Object) run, removing the board number itself rather
            // than the element at that index.
            boardNumberList.remove(Integer.valueOf(currentRequestData.getBoardNo()));
            checkNextCommand();
        }
    };

    /**
     * 启动发送数据接收超时计时器
     */
    private void startSendDataTimeOutTimer() {
        cancelSendDataTimeOutTimer();
        // Each send re-arms a single timeout, since the previous one is cancelled first.
        sendDataTimeOutHandler.sendEmptyMessageDelayed(SERIAL_PORT_TIMEOUT_MESSAGE - 1, getSerialPortTimeoutTime());
    }

    /**
     * 取消发送数据超时计时器
     */
    private void cancelSendDataTimeOutTimer() {
        sendDataTimeOutHandler.removeMessages(SERIAL_PORT_TIMEOUT_MESSAGE - 1);
    }

    /**
     * 取消检测格子数据计时器
     */
    private void cancelCheckBoardTimer() {
        checkBoardHandler.removeMessages(0);
    }

    @SuppressLint("HandlerLeak")
    private Handler checkBoardHandler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // checkHardware restarts this timer, so the check repeats for as long as the board
            // list is non-empty and stop() is not called.
            checkHardware();
        }
    };

    /**
     * 从sourceData的start处取length个字节，按每字节乘256累加转成int
     *
     * @param sourceData
     * @param start
     * @param length
     * @param isLowByteFirst 为true时按倒序累加，即最后一个字节为最高位
     * @return
     */
    protected int calculateIntValue(byte[] sourceData, int start, int length, boolean isLowByteFirst) {
        // Each byte counts unsigned (0..255). For example, {0x01, 0x02} gives 1*256+2 = 258 when
        // false, and 513 when true because the bytes are reversed first; {0x00, 0xFF} gives 255.
        // length must not run past the end of sourceData.
        int value = 0;
        // start + length must not run past sourceData.length.
        byte[] data = new byte[length];
        if (isLowByteFirst) {
            for (int i = 0; i < length; i++) {
                data[i] = sourceData[start + length - i - 1];
            }
        } else {
            for (int i = 0; i < length; i++) {
                data[i] = sourceData[i + start];
            }

        }
        for (int i = 0; i < length; i++) {
            // Shifting by multiplying by 256 means more than 4 bytes overflow int, and a 4-byte
            // value with the top bit set comes out negative.
            value = value * 256 + (data[i] & 0xFF);
        }
        return value;
    }
}
