/*
 * Drives locker control boards over a serial port for a lazily created singleton. It maps 1-based
 * logical cell numbers, counted across boardInfoList in list order, to physical board and cell
 * addresses. Door, light, heating, disinfect-light and indicator commands go out through a
 * SiEnSerialPortService, and a Handler loop polls door status every second. Replies arrive on
 * onSerialPortReceiveDataListener, which updates cellStatuses and forwards results to the
 * OnHardwareEventListener. In light mode each logical board n uses two physical boards: 2n-1 for
 * doors and 2n for lights. A start overload must run before any control call, and stop undoes it.
 */
package com.ralnovo.hardware.SiEnHardware;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.ralnovo.standard.hardware.model.BoardCellNo;
import com.ralnovo.standard.hardware.model.BoardInfo;
import com.ralnovo.standard.hardware.model.CellStatus;
import com.ralnovo.standard.hardware.model.DoorStatus;
import com.ralnovo.standard.hardware.model.ErrorCode;
import com.ralnovo.standard.hardware.model.ErrorRecoverModel;
import com.ralnovo.standard.hardware.model.HardwareErrorCode;
import com.ralnovo.standard.hardware.model.HardwareErrorConstant;
import com.ralnovo.standard.hardware.model.SerialPortCommand;
import com.ralnovo.standard.hardware.model.SerialPortRequestData;
import com.ralnovo.standard.hardware.model.SerialPortServiceVersion;
import com.ralnovo.standard.hardware.service.OnSerialPortReceiveDataListener;
import com.ralnovo.standard.hardware.service.SerialPortBaseService;
import com.ralnovo.standard.hardware.service.SerialPortService;
import com.ralnovo.utils.AUVLogUtil;
import com.ralnovo.utils.MMKVUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SiEnHardwareControlService {

    private final String TAG = SiEnHardwareControlService.class.getName();

    /**
     * Set only by the Context start overload from MMKV. When true, every mapping between logical
     * cells and physical addresses uses the paired-board scheme instead of boardInfoList.
     */
    private boolean haveLight = false;
    /**
     * MMKV key read by start(Context, ...), and its value defaults to false when absent.
     */
    public static final String KEY_LOCK_HAVE_LIGHT = "lockHaveLight";

    private SerialPortService serialPortService;
    /**
     * The list passed to start, in the order that defines logical cell numbering.
     * convertBoardCellNoToCellNo also stops at the first board with a larger number, so it expects
     * ascending board numbers.
     */
    private List<BoardInfo> boardInfoList;
    /**
     * Sized to cellCount at start. Index i always holds the status of logical cell i+1.
     */
    private CellStatus[] cellStatuses;
    private int cellCount;
    private OnHardwareEventListener onHardwareEventListener;
    /**
     * Holds physical board/cell entries stamped when a door command is sent. The status handler
     * skips polls for such a cell until 800 ms have passed, then removes the entry.
     */
    private CopyOnWriteArrayList<BoardCellNo> openDoorTimeQueue = new CopyOnWriteArrayList<>();

    private SerialPortServiceVersion serialPortServiceVersion;

    private boolean started;

    /**
     * 定时读取格子状态
     */
    private Handler readCellStatusHandler;

    /**
     * Cleared by stop, so the next getInstance builds a fresh object with haveLight false and no
     * boards.
     */
    private static SiEnHardwareControlService instance;

    /**
     * Static and shared by every instance. Failed commands are keyed by physical board, cell and
     * command until a later success for the same key reports recovery.
     */
    private static Map<String, HardwareErrorCode> exceptionMap;

    /**
     * Posts one message per second while openAllDoor or closeAllDoor is running. Each message
     * triggers controlNextDoor.
     */
    private Handler doorHandler;
    /**
     * Index into cellStatuses of the next cell that controlNextDoor will command.
     */
    private int currentDoorIndex;
    /**
     * Blocks a second all-door run until controlNextDoor has passed the last cell.
     */
    private boolean isControlAllDoor;
    private boolean isOpenDoor;

    /**
     * Written by the reply handler each time it reads a status, so it only holds the most recently
     * parsed value.
     */
    private DoorStatus doorStatus;

    /**
     * Creates the instance on the first call and again after stop has cleared it.
     */
    public static SiEnHardwareControlService getInstance() {
        if (instance == null) {
            instance = new SiEnHardwareControlService();
        }
        return instance;
    }

    /**
     * Creates the map only when it is still null, so recorded failures carry over to instances
     * built after stop.
     */
    private SiEnHardwareControlService() {
        if (exceptionMap == null) {
            exceptionMap = new ConcurrentHashMap<>();
        }
    }

    /**
     * Returns the caller's list from start itself, and null before the first start.
     */
    public List<BoardInfo> getBoardInfoList() {
        return boardInfoList;
    }

    /**
     * Keeps only device names that begin with /dev/ttyS, so entries such as /dev/ttyUSB0 are
     * dropped.
     */
    public static List<String> getSupportSerialPort() {
        String[] devices = SiEnSerialPortUtils.getAllDevices();
        List<String> supportDevices = new ArrayList<>();
        for (String device : devices) {
            // Keeps the path before the first space, dropping the " (driver)" suffix the finder
            // appends, so "/dev/ttyS10 (serial)" gives "/dev/ttyS10".
            if (device.startsWith("/dev/ttyS")) {
                supportDevices.add(device.split(" ")[0]);
            }
        }
        return supportDevices;
    }

    /**
     * 说明：以VERSION_1启动，每块控制板一个格子
     *
     * @param deviceFile 串口文件
     * @param boardCount 接入的控制板数量
     */
    public void start(String deviceFile, int boardCount) {
        // Builds boards 1..boardCount with one cell each, so logical cell n is board n, cell 1.
        // haveLight is not read here and keeps its current value.
        List<BoardInfo> boardInfos = new ArrayList<>();
        for (int i = 0; i < boardCount; i++) {
            BoardInfo boardInfo = new BoardInfo();
            boardInfo.setBoardNo(i + 1);
            boardInfo.setCellCount(1);
            boardInfos.add(boardInfo);
        }
        // The result is discarded, so a call made while already started does nothing and gives no
        // sign of it.
        start(deviceFile, SerialPortServiceVersion.VERSION_1, boardInfos);
    }

    /**
     * 说明：以VERSION_3启动，每块控制板一个格子
     *
     * @param deviceFile 串口文件
     * @param boardCount 接入的控制板数量
     */
    public void startTurnOver(String deviceFile, int boardCount) {
        // Same one-cell-per-board layout as start(String, int), but started with VERSION_3.
        List<BoardInfo> boardInfos = new ArrayList<>();
        for (int i = 0; i < boardCount; i++) {
            BoardInfo boardInfo = new BoardInfo();
            boardInfo.setBoardNo(i + 1);
            boardInfo.setCellCount(1);
            boardInfos.add(boardInfo);
        }
        start(deviceFile, SerialPortServiceVersion.VERSION_3, boardInfos);
    }

    /**
     * 说明：读取是否带灯的配置，并以VERSION_2启动
     */
    public HardwareErrorCode start(Context context, String deviceFile, List<BoardInfo> boardInfoList) {
        // Stored before the started check, so this still changes the mapping mode even when start
        // then returns ERROR_SERVICE_STARTED.
        haveLight = MMKVUtils.getInstance().getBoolean(KEY_LOCK_HAVE_LIGHT, false);
        return start(deviceFile, SerialPortServiceVersion.VERSION_2, boardInfoList);
    }

    private void calculateCellCount() {
        // Total cells over all boards. For example, boards with 4 and 6 cells give 10, which sizes
        // cellStatuses and bounds every index check.
        cellCount = 0;
        for (BoardInfo boardInfo : boardInfoList) {
            cellCount += boardInfo.getCellCount();
        }
    }

    /**
     * 启动
     */
    private HardwareErrorCode start(String deviceFile, SerialPortServiceVersion version, List<BoardInfo> boardInfoList) {
        // Returns without touching any state. stop must run before the service can start with a
        // new layout.
        if (started) {
            return HardwareErrorConstant.ERROR_SERVICE_STARTED;
        }

        // Stores the reference itself, so later changes the caller makes to the list change every
        // mapping.
        this.boardInfoList = boardInfoList;

        serialPortServiceVersion = version;

        calculateCellCount();

        cellStatuses = new CellStatus[cellCount];
        for (int i = 0; i < cellCount; i++) {
            CellStatus cellStatus = new CellStatus();
            cellStatus.setCellNo(i + 1);
            cellStatuses[i] = cellStatus;
        }

        // 初始化串口
        serialPortService = new SiEnSerialPortService(onSerialPortReceiveDataListener, deviceFile, 9600, boardInfoList, true);

        // Set after the serial service exists. Every public control method checks this flag first.
        started = true;

        // The no-argument Handler binds to the Looper of the calling thread. start must therefore
        // run on a thread that has one, and both loops run there.
        doorHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                controlNextDoor();
            }
        };

        /*其他操作均通过回调来更新格子的状态，这里仅仅是定时发送*/
        readCellStatusHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                readCellStatus();

                // Reschedules itself after each poll, so polling continues every second until stop
                // removes the pending messages.
                readCellStatusHandler.sendEmptyMessageDelayed(0, 1000);
            }
        };

        // The first poll fires 500 ms after start, and the handler's own rescheduling takes over
        // from there.
        startReadCellStatus();

        return HardwareErrorConstant.ERROR_SUCCESS;
    }

    /**
     * 说明：返回格子在集合中的实际位置，找不到板子时返回-1
     */
    private int calculateCellIndexInBoardList(List<BoardInfo> boardInfoList, int boardNo, int cellNo) {
        // Sums the cell counts of the boards listed before the matching board number. With boards
        // [1:4, 2:6], board 2 cell 3 gives 4+3-1 = 6, which is zero-based, so logical cell 7.
        // cellNo is not checked against the board's count.
        int cellCount = 0;
        for (BoardInfo boardInfo : boardInfoList) {
            if (boardInfo.getBoardNo() == boardNo) {
                return cellCount + cellNo - 1;
            } else {
                cellCount += boardInfo.getCellCount();
            }
        }
        return -1;
    }

    /**
     * 说明：返回格子在集合中的实际位置
     */
    private int calculateCellIndex(int boardNo, int cellNo) {
        // A board missing from boardInfoList gives index 0 here, so the result always falls inside
        // cellStatuses.
        int position = calculateCellIndexInBoardList(this.boardInfoList, boardNo, cellNo);
        if (position == -1) {
            position = 0;
        }
        return position;
    }

    /**
     * 说明：返回格子在集合中的实际位置
     */
    private int calculateCellIndex(int boardNo, int cellNo, int cellLength, boolean isLight) {
        int position;
        // In light mode the index comes from calInputBoardCellNo, which treats every board as
        // having cellLength cells. For example, door board 3, cell 2, length 4 gives logical cell
        // 6 and index 5. Otherwise the plain list lookup applies, with unknown boards mapped to 0.
        if (haveLight) {
            BoardCellNo boardCellNo = calInputBoardCellNo(boardNo, cellNo, cellLength, isLight);
            position = boardCellNo.getCellNo() - 1;
        } else {
            position = calculateCellIndexInBoardList(this.boardInfoList, boardNo, cellNo);
            if (position == -1) {
                position = 0;
            }
        }
        return position;
    }

    /**
     * 说明：根据输入的格子号码查找开门时记录的数据
     */
    private BoardCellNo getOpenDoorSuccessData(int cellNo) {
        // Returns the first queued entry whose stored board and cell map through the list lookup
        // to the given logical cell, or null if none does.
        synchronized (openDoorTimeQueue) {
            ListIterator<BoardCellNo> iterator = openDoorTimeQueue.listIterator();
            while (iterator.hasNext()) {
                BoardCellNo data = iterator.next();
                int index = calculateCellIndex(data.getBoardNo(), data.getCellNo());
                if ((index + 1) == cellNo) {
                    return data;
                }
            }
        }
        return null;
    }

    /**
     * Given to SiEnSerialPortService in start. Status replies update cellStatuses, while control
     * replies and errors are forwarded to the listener with logical cell numbers.
     */
    private OnSerialPortReceiveDataListener onSerialPortReceiveDataListener = new OnSerialPortReceiveDataListener() {
        @Override
        public void onSerialPortReceiveData(SerialPortRequestData requestData) {
            Log.i(TAG, "onDataReceive: " + "\r\n " + "AUV控制板流程" + " - " + "6." + "第二层解析接收到的数据" + "：" + "真实板子号格子号转换为输入的板子信息，并赋值到格子状态数组中，设置各种回调");
            // 读格子状态
            if (requestData.getCommand() == SerialPortCommand.COMMAND_READ_DOOR_STATUS
                    || requestData.getCommand() == SerialPortCommand.COMMAND_READ_ALL_DOOR_STATUS
            ) {
                Log.i(TAG, "onSerialPortReceiveData: " + "\r\n " + "AUV控制板流程" + " - " + "6-1." + " 读格子状态命令的情况，真实的 boardNo = " + requestData.getBoardNo() + ",doorStatusCount = " + requestData.getDoorStatusCount());
                // One status per cell in the reply. Index i picks both the status entry and the
                // physical cell getCellNoStartIndex()+i.
                int length = requestData.getDoorStatusCount();
                for (int i = 0; i < length; i++) {
                    // Status replies always use door-board pairing (isLight false). With boards
                    // [1:4, 2:6] in plain mode, board 2 with start index 1 and i = 2 maps to index
                    // 6.
                    int position = calculateCellIndex(requestData.getBoardNo(), requestData.getCellNoStartIndex() + i, requestData.getCellNoLength(), false);
                    // Light-mode arithmetic can give an index outside cellStatuses, so such cells
                    // are skipped instead of stored.
                    if (position < 0 || position >= cellCount) {
                        Log.e(TAG, "onSerialPortReceiveData: " + "\r\n " + "AUV控制板流程" + " - " + "6-2." + " 计算出的输入的格子号码不正确，cellIndex = " + position );
                        continue;
                    }
                    Log.v(TAG, "onSerialPortReceiveData: " + "\r\n " + "AUV控制板流程" + " - " + "6-2." + " 计算出的输入的格子号码正确，cellNo = " + (position + 1));

                    /*
                     * 开门时间队列，存开门的数据
                     * 读到状态时用当前的时间 - 开门时的时间，在800毫秒内的不做任何操作
                     */
                    int cellNo = position + 1;

                    // With the door command sent at t=1000, a poll at t=1500 is skipped and the
                    // entry kept. A poll at t=2100 is past 800 ms, so the entry is removed and the
                    // status applied.
                    BoardCellNo openDoorTime = getOpenDoorSuccessData(cellNo);
                    if (openDoorTime != null) {
                        long openDoor = openDoorTime.getOpenTime();
                        if (System.currentTimeMillis() - openDoor < 800) {
                            continue;
                        }
                        // 超过了800毫秒就从队列中移除
                        openDoorTimeQueue.remove(openDoorTime);
                    }

                    // The old value is read before it is overwritten, so feedbackDoorClosed fires
                    // only on a change to closed and not on every closed poll.
                    int oldDoorStatus = cellStatuses[position].getDoorStatus();
                    doorStatus = requestData.getDoorStatusList()[i];
                    // 获取读到的门状态
                    int newDoorStatus = doorStatus == DoorStatus.DOOR_STATUS_OPENED ? CellStatus.STATUS_OPEN : CellStatus.STATUS_CLOSE;
                    // 说明状态有改变 并且是关门的动作
                    if (oldDoorStatus != newDoorStatus && newDoorStatus == CellStatus.STATUS_CLOSE && onHardwareEventListener != null) {
                        // Called before the new status is stored, so the listener still sees the
                        // old open state through getCellStatus.
                        onHardwareEventListener.feedbackDoorClosed(cellNo);
                        Log.v(TAG, "onSerialPortReceiveData: " + "\r\n " + "AUV控制板流程" + " - " + "6-3." + " 状态有改变且关门的动作：cellNo = " + cellNo);
                    }
                    cellStatuses[position].setDoorStatus(newDoorStatus);

                    Log.v(TAG, "onSerialPortReceiveData: " + "\r\n " + "AUV控制板流程" + " - " + "6-4." + " 保存格子状态：cellNo = " + cellNo + ",doorStatus = " + (newDoorStatus == CellStatus.STATUS_OPEN ? "开" : "关"));
                }
            } else {
                Log.i(TAG, "onSerialPortReceiveData: " + "\r\n " + "AUV控制板流程" + " - " + "6-1." + " 控制命令的情况，真实的 boardNo = " + requestData.getBoardNo() + "，真实的 cellNo = " + requestData.getCellNo() + ",success = " + requestData.isSuccess());
                // Without a listener, control replies neither update cellStatuses nor clear
                // recorded failures.
                if (onHardwareEventListener == null) {
                    return;
                }
                // Only light replies come from the even board of a pair. Heating, disinfect-light
                // and door replies are mapped as door-board replies.
                boolean isLight = requestData.getCommand() == SerialPortCommand.COMMAND_CONTROL_LIGHT;
                // Commands not listed here, such as indicator replies, reach no callback.
                switch (requestData.getCommand()) {
                    case COMMAND_CONTROL_LIGHT:
                    case COMMAND_CONTROL_HEATING:
                    case COMMAND_CONTROL_DISINFECT_LIGHT:
                    case COMMAND_CONTROL_DOOR:
                        // The range check only guards the status update. The callback below still
                        // fires, using a cell number computed separately.
                        int position = calculateCellIndex(requestData.getBoardNo(), requestData.getCellNo(), requestData.getCellNoLength(), isLight);
                        if (position < 0 || position >= cellCount) {
                            Log.e(TAG, "onSerialPortReceiveData: " + "\r\n " + "AUV控制板流程" + " - " + "6-2." + " 计算出的输入的格子号码不正确，cellIndex = " + position );
                        } else {
                            // The status changes only on success, and then from the first entry of
                            // the reply's status list.
                            if (requestData.isSuccess()) {
                                DoorStatus[] doorStatusList = requestData.getDoorStatusList();
                                doorStatus = doorStatusList[0];
                                cellStatuses[position].setDoorStatus(doorStatus == DoorStatus.DOOR_STATUS_OPENED ? CellStatus.STATUS_OPEN : CellStatus.STATUS_CLOSE);
                            }
                        }
                        // Falls back to the request id when no messageId was given. That makes it
                        // match the id returned by controlDoor, controlLight and the other
                        // single-cell calls.
                        String messageId = requestData.getMessageId();
                        if (TextUtils.isEmpty(messageId)) {
                            messageId = requestData.getRequestId();
                        }
                        Log.i(TAG, "onSerialPortReceiveData: " + "\r\n " + "AUV控制板流程" + " - " + "6-2." + " 计算出的输入的格子号码正确，cellNo = " + (position + 1) + ",messageId = " + messageId);

                        // In plain mode this gives the 1-based cell by summing the counts of
                        // lower-numbered boards. For example, board 2 cell 3 after a 4-cell board
                        // gives 7.
                        BoardCellNo boardCellNo = convertBoardCellNoToCellNo(requestData.getBoardNo(), requestData.getCellNo(), requestData.getCellNoLength(), isLight);

                        onHardwareEventListener.onCommandResult(boardCellNo.getCellNo(), requestData.isSuccess(), requestData.getCommand(), messageId, requestData.isOpen());
                        Log.i(TAG, "onSerialPortReceiveData: " + "\r\n " + "AUV控制板流程" + " - " + "6-3." + " 保存格子状态，计算出的输入的板子号格子号，调用命令结果的回调：boardNo = " + boardCellNo.getBoardNo() + ",cellNo = " + boardCellNo.getCellNo() + ",messageId = " + messageId + ",isSuccess = " + requestData.isSuccess());
                        // A success for a board-cell-command key that failed earlier reports
                        // onExceptionRecover and forgets that failure.
                        checkExceptionRecover(requestData);
                        break;
                }
            }
        }

        @Override
        public void onSerialPortError(SerialPortRequestData requestData, ErrorCode errorCode) {
            Log.e(TAG, "onSerialPortError: " + "\r\n " + "AUV控制板流程" + " - " + "6-1." + " 串口返回数据错误，真实的 boardNo = " + requestData.getBoardNo() + "真实的 cellNo = " + requestData.getCellNo() + ",success = " + requestData.isSuccess());
            // Without a listener, errors are not recorded in exceptionMap either.
            if (onHardwareEventListener == null) {
                return;
            }
            boolean isLight = requestData.getCommand() == SerialPortCommand.COMMAND_CONTROL_LIGHT;
            switch (requestData.getCommand()) {
                case COMMAND_CONTROL_LIGHT:
                case COMMAND_CONTROL_HEATING:
                case COMMAND_CONTROL_DISINFECT_LIGHT:
                case COMMAND_CONTROL_DOOR:
                    String messageId = requestData.getMessageId();
                    if (TextUtils.isEmpty(messageId)) {
                        messageId = requestData.getRequestId();
                    }
                    BoardCellNo boardCellNo = convertBoardCellNoToCellNo(requestData.getBoardNo(), requestData.getCellNo(), requestData.getCellNoLength(), isLight);
                    // Always reports failure, whatever the success flag on the request says.
                    onHardwareEventListener.onCommandResult(boardCellNo.getCellNo(), false, requestData.getCommand(), messageId, requestData.isOpen());
                    AUVLogUtil.e(TAG, "onSerialPortError: " + "\r\n " + "AUV控制板流程" + " - " + "6-2." + " 串口返回数据错误，计算出的输入的板子号格子号，调用命令结果的回调：" + "boardNo = " + boardCellNo.getBoardNo() + ",cellNo = " + boardCellNo.getCellNo() + ",messageId = " + messageId + ",success = " + requestData.isSuccess());
                    // Records the failure under its physical key, so the next success for the same
                    // key can report recovery.
                    checkException(requestData, errorCode);
                    break;
            }
        }

        // Board check results are ignored here. getExistBoardList asks the serial service directly
        // instead.
        @Override
        public void onBoardChecked(List<Integer> checkedBoardList) {

        }
    };

    private void checkExceptionRecover(SerialPortRequestData requestData) {
        // Built from physical numbers and the command, joined by "-". It is the same format that
        // checkException uses, so only an identical board, cell and command pair recovers.
        String key = requestData.getBoardNo() + "-" + requestData.getCellNo() + "-" + requestData.getCommand();
        HardwareErrorCode exceptionData = exceptionMap.get(key);
        if (exceptionData != null) {
            ErrorRecoverModel errorRecoverModel = new ErrorRecoverModel();
            errorRecoverModel.setBoardNo(exceptionData.getBoardNo());
            errorRecoverModel.setCellNo(exceptionData.getCellNo());
            errorRecoverModel.setErrorCode(exceptionData.getErrorCode());
            errorRecoverModel.setErrorMessage(exceptionData.getErrorMessage());
            // Called only from the reply handler after its listener null check, so the listener is
            // non-null here.
            onHardwareEventListener.onExceptionRecover(errorRecoverModel);

            AUVLogUtil.e(TAG, "checkExceptionRecover: " + "\r\n " + "AUV控制板流程" + " - " + "6-4." + " 检测异常：真实板子信息：boardNo = " + exceptionData.getBoardNo() + ",cellNo = " + exceptionData.getCellNo() + ",errorCode = " + exceptionData.getErrorCode() + ",errorMessage = " + exceptionData.getErrorMessage());

            // Either branch removes the matched key. With one entry left, clearing and removing
            // give the same result.
            if (exceptionMap.size() > 1) {
                exceptionMap.remove(key);
            } else {
                exceptionMap.clear();
            }
        }
    }

    private void checkException(SerialPortRequestData requestData, ErrorCode errorCode) {
        // The error carries physical board and cell numbers, not the logical cell used by
        // onCommandResult.
        HardwareErrorCode exceptionData = new HardwareErrorCode(errorCode.getErrorCode(), errorCode.getErrorMessage());
        exceptionData.setBoardNo(requestData.getBoardNo());
        exceptionData.setCellNo(requestData.getCellNo());
        onHardwareEventListener.onException(exceptionData);

        String key = requestData.getBoardNo() + "-" + requestData.getCellNo() + "-" + requestData.getCommand();
        // Replaces any earlier failure stored for the same key, so only the latest error is
        // reported on recovery.
        exceptionMap.put(key, exceptionData);

        AUVLogUtil.e(TAG, "checkException: " + "\r\n " + "AUV控制板流程" + " - " + "6-3." + " 检测异常：真实板子信息：boardNo = " + exceptionData.getBoardNo() + ",cellNo = " + exceptionData.getCellNo() + ",errorCode = " + exceptionData.getErrorCode() + ",errorMessage = " + exceptionData.getErrorMessage());
    }

    /**
     * 停止
     */
    public void stop() {
        // Dropping instance makes the next getInstance build a fresh object; exceptionMap is
        // static and is kept. A caller that kept this object can start it again.
        if (serialPortService != null) {
            // The serial service is stopped and dropped first. After that, getExistBoardList and
            // the control methods have no service to call until a new start.
            serialPortService.stop();
            serialPortService = null;
        }
        started = false;

        if (readCellStatusHandler != null) {
            // Removes pending polls so the read loop cannot reschedule itself after stop.
            readCellStatusHandler.removeCallbacksAndMessages(null);
            readCellStatusHandler = null;
        }

        if (doorHandler != null) {
            // Cancels any pending step of an all-door run.
            doorHandler.removeCallbacksAndMessages(null);
            doorHandler = null;
        }

        if (instance != null) {
            instance = null;
        }
    }

    /**
     * 清空串口的超时队列
     */
    public void clearTimeOutQueue() {
        // Does nothing before start or after stop.
        if (serialPortService != null) {
            serialPortService.clearTimeOutQueue();
        }
    }

    /**
     * 获取存在的板子列表
     */
    public List<Integer> getExistBoardList() {
        // Copies the service's list, so the caller may change it freely. It needs a started
        // service, since serialPortService is null otherwise.
        List<Integer> existBoardList = new ArrayList<>();
        existBoardList.addAll(serialPortService.getBoardNumberList());
        return existBoardList;
    }

    /**
     * 说明：计算输入的板子号格子号
     */
    private BoardCellNo convertBoardCellNoToCellNo(int boardNo, int cellNo, int boardCellCount, boolean isLight) {
        // Light mode uses the pair arithmetic and ignores boardInfoList.
        if (haveLight) {
            return calInputBoardCellNo(boardNo, cellNo, boardCellCount, isLight);
        }

        // Counts the cells of boards numbered below boardNo and stops at the first board with a
        // larger number. If boardNo is not found, the BoardCellNo is returned with no fields set.
        BoardCellNo boardCellNo = new BoardCellNo();
        int cellIndexOld = 0;
        for (int index = 0; index < boardInfoList.size(); index++) {
            BoardInfo boardInfo = boardInfoList.get(index);
            if (boardNo > boardInfo.getBoardNo()) {
                cellIndexOld += boardInfo.getCellCount();
            } else if (boardNo == boardInfo.getBoardNo()) {
                boardCellNo.setBoardNo(boardNo);
                boardCellNo.setCellNo(cellIndexOld + cellNo);
                break;
            } else {
                break;
            }
        }
        return boardCellNo;
    }

    /**
     * 说明：通过格子号码计算得出所在的板子信息
     */
    private BoardInfo calCellNoToBoardInfo(int cellNo) {
        // Finds the board holding the 1-based cellNo through a running total. The board number is
        // computed as cellNo / cellCount rather than read from the entry. With two 4-cell boards,
        // cell 6 gives board 2 and cell 8 gives board 8/4 = 2. A cell past the total returns null.
        BoardInfo boardInfo = new BoardInfo();
        int boardCellCount = 0;
        for (BoardInfo board: boardInfoList) {
            int cellCount = board.getCellCount();
            boardCellCount += cellCount;
            if (cellNo < boardCellCount) {
                boardInfo.setCellCount(cellCount);
                boardInfo.setBoardNo(cellNo / cellCount + 1);
                return boardInfo;
            } else if (cellNo == boardCellCount) {
                boardInfo.setCellCount(cellCount);
                boardInfo.setBoardNo(cellNo / cellCount);
                return boardInfo;
            }
        }
        return null;
    }

    /**
     * 说明：计算带灯的格子时，将格子号转换为板子号加格子号
     */
    private BoardCellNo calCellNoToHaveLightBoardCellNo(int cellNo, boolean isLight) {
        // Logical board n becomes door board 2n-1 or light board 2n. The cell is cellNo mod count,
        // with 0 mapped to count. With 4-cell boards, cell 6 gives door board 3 or light board 4,
        // cell 2, and cell 8 gives cell 4.
        BoardInfo boardInfo = calCellNoToBoardInfo(cellNo);
        BoardCellNo boardCellNo = new BoardCellNo();
        if (boardInfo != null) {
            boardCellNo.setBoardNo(isLight ? boardInfo.getBoardNo() * 2 : boardInfo.getBoardNo() * 2 - 1);
            // The cell stays unset when calCellNoToBoardInfo finds no board.
            boardCellNo.setCellNo(cellNo % boardInfo.getCellCount() == 0 ? boardInfo.getCellCount() : cellNo % boardInfo.getCellCount());
        }
        return boardCellNo;
    }

    /**
     * 计算带灯的输入的板子号格子号
     */
    private BoardCellNo calInputBoardCellNo(int boardNo, int cellNo, int cellCount, boolean isLight) {
        BoardCellNo boardCellNo = new BoardCellNo();
        // Reverses the pairing: light board 4 gives 4/2 = 2, and door board 3 gives (3+1)/2 = 2.
        // Cell 2 on a 4-cell board then becomes logical cell 2+(2-1)*4 = 6.
        int inputBoardNo = isLight ? boardNo / 2 : (boardNo + 1) / 2;
        boardCellNo.setCellNo(cellNo + (inputBoardNo - 1) * cellCount);
        boardCellNo.setBoardNo(inputBoardNo);
        return boardCellNo;
    }

    /**
     * Turns a 1-based logical cell into the board from the list and a 1-based cell within it. With
     * boards [1:4, 2:6], cell 7 becomes zero-based 6, falls in the range 4..9, and gives board 2,
     * cell 3. Out-of-range cells leave the result unset.
     */
    private BoardCellNo convertCellNoToBoardCellNo(int cellNo) {
        BoardCellNo boardCellNo = new BoardCellNo();
        int endNo = 0;
        cellNo--;
        for (BoardInfo boardInfo : boardInfoList) {
            int startNo = endNo;
            endNo += boardInfo.getCellCount();
            if (cellNo < endNo) {
                boardCellNo.setBoardNo(boardInfo.getBoardNo());
                boardCellNo.setCellNo((cellNo - startNo + 1));
                break;
            }
        }
        Log.i(TAG, "开门boardCellNo: " + boardCellNo.getCellNo() + "开门BoardNo: " + boardCellNo.getBoardNo());
        return boardCellNo;
    }

    /**
     * Sends no messageId, so the callback reports the request id that this call returns.
     */
    public String openDoor(int cellNo) {
        return controlDoor(cellNo, true);
    }

    /**
     * messageId用于在命令结果回调中识别对应的请求
     */
    public String openDoor(int cellNo, String messageId) {
        return controlDoor(cellNo, true, messageId);
    }

    /**
     * Returns "" before start. Otherwise it returns the request id of the queued command. cellNo
     * must lie in 1..cellCount, because calCellNoToBoardInfo gives null past the end.
     */
    public String controlDoor(int cellNo, boolean isOpen, String messageId) {
        if (!started) {
            return "";
        }

        Log.i(TAG, "controlDoor: " + "\r\n " + "AUV控制板流程" + " - " + "1." + "开门：" + "CellNo = " + cellNo + "，isOpen = " + isOpen + "，messageId = " + messageId);

        /**
         * 这里需要将要操作的cellNo转化为实际板子号和索引，
         * 再去串口操作对应的门锁
         */
        BoardCellNo boardCellNo;
        // Door commands always use the odd board of a pair in light mode.
        if (haveLight) {
            boardCellNo = calCellNoToHaveLightBoardCellNo(cellNo, false);
        } else {
            boardCellNo = convertCellNoToBoardCellNo(cellNo);
        }
        Log.d(TAG, "controlDoor: " + "\r\n " + "AUV控制板流程" + " - " + "1-1." + "开门：" + "对应的实际控制板地址：boardNo = " + boardCellNo.getBoardNo() + "，cellNo = " + boardCellNo.getCellNo());

        /*
         * 记录开门时间，读取门状态时使用
         */
        boardCellNo.setOpenTime(System.currentTimeMillis());
        // Stamped for close commands as well, so polls ignore that cell for 800 ms after either
        // command.
        openDoorTimeQueue.add(boardCellNo);

        SerialPortRequestData serialPortRequestData = serialPortService.controlFrontDoor(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpen, messageId);
        // Records the board's cell count on the request. In light mode the reply handler needs it
        // to map the physical address back to a logical cell.
        serialPortRequestData.setCellNoLength(calCellNoToBoardInfo(cellNo).getCellCount());
        // Carried back to onCommandResult as its isOpen argument.
        serialPortRequestData.setOpen(isOpen);
        return serialPortRequestData.getRequestId();
    }

    public String controlDoor(int cellNo, boolean isOpen) {
        return controlDoor(cellNo, isOpen, "");
    }

    /**
     * Returns "" at once while controlNextDoor works through the cells one per second. A call made
     * during a run, including closeAllDoor, is ignored.
     */
    public String openAllDoor() {
        if (isControlAllDoor) {
            return "";
        }
        AUVLogUtil.d(TAG, "openAllDoor");
        // Set before the first step, so a repeat call arriving during the run is rejected.
        isControlAllDoor = true;
        currentDoorIndex = 0;
        isOpenDoor = true;
        controlNextDoor();
        return "";
    }

    public String closeAllDoor() {
        if (isControlAllDoor) {
            return "";
        }
        isControlAllDoor = true;
        currentDoorIndex = 0;
        isOpenDoor = false;
        controlNextDoor();
        return "";
    }

    private void controlNextDoor() {
        // Drops any pending step first, so only one chain of door messages runs at a time.
        doorHandler.removeMessages(0);
        // With 3 cells, commands go out at about 0 s, 1 s and 2 s, and the step at about 3 s finds
        // the index at cellCount and ends the run.
        if (currentDoorIndex < cellCount) {
            int cellNo = cellStatuses[currentDoorIndex].getCellNo();
            // In light mode door commands go to the odd board of each pair, as in controlDoor.
            BoardCellNo boardCellNo = haveLight ? calCellNoToHaveLightBoardCellNo(cellNo, false) : convertCellNoToBoardCellNo(cellNo);
            // An offline board is skipped, but the run still waits a second and moves to the next
            // cell.
            boolean isBoardExist = serialPortService.checkBoardExist(boardCellNo.getBoardNo());
            if (isBoardExist) {
                boardCellNo.setOpenTime(System.currentTimeMillis());
                openDoorTimeQueue.add(boardCellNo);

                SerialPortRequestData requestData = serialPortService.controlFrontDoor(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpenDoor, "");
                requestData.setLocalRead(true);
                requestData.setCellNoLength(calCellNoToBoardInfo(cellNo).getCellCount());
            } else {
                AUVLogUtil.d(TAG, "open all door No." + cellNo + "号控制板不在线");
            }
            // The next step is scheduled before the index advances. The following message
            // therefore handles the next cell.
            doorHandler.sendEmptyMessageDelayed(0, 1000);
            currentDoorIndex++;
        } else {
            isControlAllDoor = false;
        }
    }

    public String controlLight(int cellNo, boolean isOpen) {
        if (!started) {
            return "";
        }

        // Light control needs light mode, so with haveLight false this returns "" and sends
        // nothing.
        if (!haveLight) {
            return "";
        }

        Log.i(TAG, "controlLight: " + "\r\n " + "AUV控制板流程" + " - " + "1." + "控制灯：" + "CellNo = " + cellNo + "，isOpen = " + isOpen);
        /**
         * 这里需要将要操作的cellNo转化为实际板子号和索引，
         * 再去串口操作对应的灯
         */
        BoardCellNo boardCellNo;
        if (haveLight) {
            // Uses the even board of the pair, which is the board the reply handler maps back with
            // isLight true.
            boardCellNo = calCellNoToHaveLightBoardCellNo(cellNo, true);
        } else {
            boardCellNo = convertCellNoToBoardCellNo(cellNo);
        }
        Log.d(TAG, "controlLight: " + "\r\n " + "AUV控制板流程" + " - " + "1-1." + "控制灯：" + "对应的实际控制板地址：boardNo = " + boardCellNo.getBoardNo() + "，cellNo = " + boardCellNo.getCellNo());

        SerialPortRequestData serialPortRequestData = serialPortService.controlLight(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpen);
        serialPortRequestData.setCellNoLength(calCellNoToBoardInfo(cellNo).getCellCount());
        serialPortRequestData.setOpen(isOpen);
        return serialPortRequestData.getRequestId();
    }

    /**
     * Sends every light command at once, unlike the one-per-second door run. This also works
     * without light mode, where commands go to each cell's own board and cell.
     */
    public String controlAllLight(boolean isOpen) {
        if (!started) {
            return "";
        }
        for (int index = 0; index < cellCount; index++) {
            int cellNo = cellStatuses[index].getCellNo();
            // In light mode the lights are on the even board of each pair, as in controlLight.
            BoardCellNo boardCellNo = haveLight ? calCellNoToHaveLightBoardCellNo(cellNo, true) : convertCellNoToBoardCellNo(cellNo);
            serialPortService.controlLight(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpen).setCellNoLength(calCellNoToBoardInfo(cellNo).getCellCount());
        }
        return "";
    }

    public String controlDisinfectLight(int cellNo, boolean isOpen) {
        if (!started) {
            return "";
        }

        // Always uses the plain list mapping, even in light mode.
        BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
        SerialPortRequestData serialPortRequestData = serialPortService.controlDisinfectLight(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpen);
        return serialPortRequestData.getRequestId();
    }

    /**
     * Returns -1 whether or not the service is started, and sends one command per cell.
     */
    public int controlAllDisinfectLight(boolean isOpen) {
        if (!started) {
            return -1;
        }
        for (int index = 0; index < cellCount; index++) {
            BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellStatuses[index].getCellNo());
            serialPortService.controlDisinfectLight(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpen);
        }
        return -1;
    }

    public String controlHeating(int cellNo, boolean isOpen) {
        if (!started) {
            return "";
        }

        // Always uses the plain list mapping. Its reply goes through door-board mapping in the
        // reply handler.
        BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
        SerialPortRequestData serialPortRequestData = serialPortService.controlHeating(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpen);
        return serialPortRequestData.getRequestId();
    }

    /**
     * Returns -1 in both cases, after one heating command per cell.
     */
    public int controlAllHeating(boolean isOpen) {
        if (!started) {
            return -1;
        }
        for (int index = 0; index < cellCount; index++) {
            BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellStatuses[index].getCellNo());
            serialPortService.controlHeating(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpen);
        }
        return -1;
    }

    public String controlIndicatorLight(int cellNo, boolean isOpen) {
        if (!started) {
            return "";
        }

        BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
        // Indicator replies fall outside the reply handler's switch, so only the returned request
        // id identifies this command.
        SerialPortRequestData serialPortRequestData = serialPortService.controlIndicator(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpen);
        return serialPortRequestData.getRequestId();
    }

    /**
     * Returns -1 in both cases, after one indicator command per cell.
     */
    public int controlAllIndicatorLight(boolean isOpen) {
        if (!started) {
            return -1;
        }
        for (int index = 0; index < cellCount; index++) {
            BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellStatuses[index].getCellNo());
            serialPortService.controlIndicator(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpen);
        }
        return -1;
    }

    public List<CellStatus> getCellStatusList() {
        if (!started) {
            return null;
        }
        // A new list holding the live CellStatus objects, which the reply handler keeps updating.
        // Returns null before start.
        List<CellStatus> cellStatusList = new ArrayList<>();
        for (CellStatus status : cellStatuses) {
            cellStatusList.add(status);
        }
        return cellStatusList;
    }

    public CellStatus getCellStatus(int cellNo) {
        if (!started) {
            return null;
        }

        // Round-trips the cell number through board and cell. A cell of 0 or past the total finds
        // no board and gives null.
        BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
        int cellIndex = calculateCellIndexInBoardList(boardInfoList, boardCellNo.getBoardNo(), boardCellNo.getCellNo());
        if (cellIndex >= 0 && cellIndex < cellStatuses.length) {
            return cellStatuses[cellIndex];
        }
        return null;
    }

    /**
     * Passing null stops all callbacks. It also stops control replies from updating cellStatuses
     * and stops failure tracking, while polled door status still updates.
     */
    public void setOnHardwareEventListener(OnHardwareEventListener listener) {
        onHardwareEventListener = listener;
    }

    private void readCellStatus() {
        /*
         * 读队列超过500时不再读，
         * 避免命令过多导致读串口卡顿
         * */
        if (((SiEnSerialPortBaseService) serialPortService).readQueue.size() > 500) {
            return;
        }

        Log.i(TAG, "readCellStatus: " + "\r\n " + "AUV控制板流程" + " - " + "1." + "读取所有格子状态，" + "控制板数量 = " + boardInfoList.size());
        // Sends one read request per board on every poll, so N boards queue N requests each
        // second.
        for (int i = 0; i < boardInfoList.size(); i++) {
            BoardInfo boardInfo = boardInfoList.get(i);
            int boardNo = boardInfo.getBoardNo();
            if (haveLight) {
                // In light mode entry n is polled on its door board 2n-1 (1 gives 1, 2 gives 3).
                // The BoardInfo in boardInfoList, which every other mapping in this class reads,
                // is left as it is.
                boardNo = boardNo * 2 - 1;
            }
            Log.d(TAG, "readCellStatus: " + "\r\n " + "AUV控制板流程" + " - " + "1-1." + "读取所有格子状态：" + "对应的实际控制板地址：boardNo = " + boardNo + "，cellCount = " + boardInfo.getCellCount());
            // The request starts at cell 0, but the reply is mapped from cell 1 through
            // setCellNoStartIndex. Reply entry i therefore counts as cell i+1 of the board.
            SerialPortRequestData requestData = serialPortService.readAllDoorStatus(boardNo, 0, boardInfo.getCellCount());
            requestData.setCellNoStartIndex(1);
            // In light mode the reply handler uses this length as the cells-per-board count.
            requestData.setCellNoLength(boardInfo.getCellCount());
            requestData.setLocalRead(true);
        }
    }

    private void readSingleBoardCellStatus(int boardNo, int cellStartNo, int cellCount) {
        // Reads only boards the serial service reports as present. Here the same start number goes
        // into the request and into the reply mapping.
        boolean isBoardExist = serialPortService.checkBoardExist(boardNo);
        if (isBoardExist) {
            SerialPortRequestData requestData = serialPortService.readAllDoorStatus(boardNo, cellStartNo, cellCount);
            requestData.setLocalRead(true);
            requestData.setCellNoStartIndex(cellStartNo);
            requestData.setCellNoLength(cellCount);
        }
    }

    private void readSingleCellStatus(int boardNo, int cellNo, int cellCount, SerialPortCommand command) {
        readSingleBoardCellStatus(boardNo, cellNo, cellCount);
    }

    private void startReadCellStatus() {
        // Clears any pending poll first, so a repeat call cannot start a second polling loop.
        readCellStatusHandler.removeMessages(0);
        readCellStatusHandler.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * cellNo arguments are logical 1-based cells, while the error models carry physical board and
     * cell numbers.
     */
    public interface OnHardwareEventListener {

        /**
         * Called for door, light, heating and disinfect-light replies and errors. messageId is the
         * caller's id, or the request id when the caller gave none.
         */
        void onCommandResult(int cellNo, boolean success, SerialPortCommand command, String messageId, boolean isOpen);

        /**
         * 硬件异常
         */
        void onException(HardwareErrorCode errorCode);

        /**
         * 硬件异常恢复
         */
        void onExceptionRecover(ErrorRecoverModel errorRecoverModel);

        /**
         * 反馈已关门
         */
        void feedbackDoorClosed(int cellNo);
    }
}
