/*
 * Drives a locker's cell hardware over a serial port. Callers name cells by one global number,
 * which the class maps to a control board number and a cell number within that board using the
 * ordered board list given at start. Door, light, disinfect-light, heating and indicator commands
 * go to a serial service chosen by protocol version. Replies come back through one receive
 * listener that updates a shared per-cell status array and reports door closes, command results,
 * errors and recoveries to the registered event listener. Two Android handlers drive timed work: a
 * door-status poll every second, and a one-cell-per-second walk for open-all or close-all.
 */
package com.ralnovo.standard.hardware;

import android.annotation.SuppressLint;
import android.os.Build;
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
import com.ralnovo.standard.hardware.service.SerialPortServiceV3;
import com.ralnovo.standard.hardware.service.SerialPortServiceV5;
import com.ralnovo.standard.hardware.service.SerialPortServiceV6;
import com.ralnovo.standard.hardware.utils.SerialPortUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Single shared instance from getInstance. It holds one board layout and one serial service at a
 * time, and start must succeed before most commands act.
 */
public class HardwareControlService {
    /**
     * Created lazily by getInstance, and kept for the life of the process.
     */
    private static HardwareControlService instance;
    private final String TAG = HardwareControlService.class.getName();
    /**
     * Static map of pending failures keyed "board-cell-command". checkException fills it and
     * checkExceptionRecover removes a key when the same board, cell and command reply again. The
     * constructor creates it when absent.
     */
    private static Map<String, HardwareErrorCode> exceptionMap;

    private SerialPortService serialPortService;// 串口服务对象
    private OnHardwareEventListener onHardwareEventListener;// 硬件事件监听器
    private int cellCount;// 格子总数
    /**
     * Indexed by global cell number minus one, with length cellCount. Each start rebuilds it, and
     * the receive listener updates its entries in place.
     */
    private CellStatus[] cellStatuses;// 格子状态列表
    /**
     * Holds only the most recent reading and is overwritten by every door-status reply.
     */
    private DoorStatus doorStatus;// 格子门状态
    /**
     * Set by openAllDoor or closeAllDoor and cleared only when controlNextDoor runs past the last
     * cell.
     */
    private boolean isControlAllDoor;// 是否在控制所有门锁
    /**
     * Index of the next cell the all-door walk will handle, reset to 0 at the start of each walk.
     */
    private int currentDoorIndex;// 当前控制格子门索引
    private boolean isOpenDoor;// 是否是打开所有门锁，初始为否
    private List<BoardInfo> boardInfoList;// 每个板子及对应包含的格子数量
    private boolean started;// 是否已调用启动方法
    /**
     * Each door command adds an entry with board-level numbers and the time it was sent. The
     * receive path looks entries up by global cell number and removes one once a reading arrives
     * 800 ms or more after it.
     */
    private CopyOnWriteArrayList<BoardCellNo> openDoorTimeQueue = new CopyOnWriteArrayList<>();
    private SerialPortServiceVersion serialPortServiceVersion;// 硬件版本

    /**
     * 串口数据接收回调事件
     */
    private OnSerialPortReceiveDataListener onSerialPortReceiveDataListener = new OnSerialPortReceiveDataListener() {
        // Board check results are not used by this class.
        @Override
        public void onBoardChecked(List<Integer> list) {

        }

        @Override
        public void onSerialPortReceiveData(SerialPortRequestData serialPortRequestData) {
            // Door status replies come in two shapes: a single-cell read (count 1) names its cell
            // through getCellNo, while a multi-cell read names a start cell on one board plus
            // consecutive entries.
            if (serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_READ_DOOR_STATUS ||
                    serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_READ_ALL_DOOR_STATUS) {
                // 控制板返回的格子门状态。
                if (serialPortRequestData.getDoorStatusCount() == 1) {
                    int status;// 0:已关门，1：已开门

                    // The shared doorStatus field is overwritten here, before the index check
                    // below can return.
                    doorStatus = serialPortRequestData.getDoorStatusList()[0];// 当前读取到的格子状态
                    // calculateCellIndex turns an unknown board into index 0, so a reading from a
                    // board missing from the list is applied to the first cell.
                    int cellIndex = calculateCellIndex(serialPortRequestData.getBoardNo(), serialPortRequestData.getCellNo());

                    if (cellIndex >= cellCount)// 获取字节数组中的数据，与索引位置不对应
                        return;

                    CellStatus cellStatus = cellStatuses[cellIndex];
                    int oldStatus = cellStatus.getDoorStatus();// 上次的状态
                    status = doorStatus == DoorStatus.DOOR_STATUS_OPENED ? CellStatus.STATUS_OPEN : CellStatus.STATUS_CLOSE;// 0:关门，1：开门

                    // 以下逻辑针对:先开门，再调用关门，过来800ms内还是开门状态，则不更新状态。
                    int cellNo = cellIndex + 1;
                    // Finds the first queued command for this cell. For example, a door sent at
                    // t=1000 ms and read at t=1500 ms is ignored. A reading at t=1900 ms removes
                    // the entry and is applied.
                    BoardCellNo no = getOpenDoorSuccessData(cellNo);
                    if (no != null) {
                        if (System.currentTimeMillis() - no.getOpenTime() < 800)
                            return;
                        openDoorTimeQueue.remove(no);
                    }

                    // Only a change to closed raises feedbackDoorClosed. Open readings and
                    // repeated closed readings only store the status.
                    if (oldStatus != status) {
                        if (status == CellStatus.STATUS_CLOSE) {
                            if (onHardwareEventListener != null)
                                onHardwareEventListener.feedbackDoorClosed(cellNo);
                        }
                    }
                    // The status is stored even when it did not change, so the next reading is
                    // compared against this one.
                    cellStatus.setDoorStatus(status);// 0:已关门，1：已开门
                } else {
                    // Entry i belongs to cell getCellNoStartIndex() + i on the same board. For
                    // example, start 4 with three entries covers cells 4, 5 and 6 of that board.
                    for (int i = 0; i < serialPortRequestData.getDoorStatusCount(); i++) {
                        int status;// 0:已关门，1：已开门

                        int cellIndex = calculateCellIndex(serialPortRequestData.getBoardNo(),
                                serialPortRequestData.getCellNoStartIndex() + i);

                        // A bad index skips only that entry, and the rest of the reply is still
                        // applied.
                        if (cellIndex < 0 || cellIndex >= cellCount) {
                            Log.e(TAG, "saveCellStatus protocol version = SERIAL_PORT_PROTOCOL_VERSION_06 格子索引错误，cellIndex = " + cellIndex);
                            continue;
                        }

                        CellStatus cellStatus = cellStatuses[cellIndex];
                        int oldStatus = cellStatus.getDoorStatus();// 上次的状态
                        doorStatus = serialPortRequestData.getDoorStatusList()[i];// 当前读取到的格子状态
                        status = doorStatus == DoorStatus.DOOR_STATUS_OPENED ? CellStatus.STATUS_OPEN : CellStatus.STATUS_CLOSE;// 0:关门，1：开门

                        // 以下逻辑针对:先开门，再调用关门，过来800ms内还是开门状态，则不更新状态。
                        int cellNo = cellIndex + 1;
                        BoardCellNo no = getOpenDoorSuccessData(cellNo);
                        if (no != null) {
                            // Here continue skips just this cell inside the batch, where the
                            // single-cell branch returns from the whole reply.
                            if (System.currentTimeMillis() - no.getOpenTime() < 800)
                                continue;
                            openDoorTimeQueue.remove(no);
                        }

                        if (oldStatus != status) {
                            if (status == CellStatus.STATUS_CLOSE) {
                                if (onHardwareEventListener != null)
                                    onHardwareEventListener.feedbackDoorClosed(cellNo);
                            }
                        }
                        cellStatus.setDoorStatus(status);// 0:已关门，1：已开门
                    }
                }
            } else {
                // Replies to control commands. Their result goes to the listener only when one is
                // set, and the four control commands are the only ones handled.
                Log.d(TAG, "ec= " + serialPortRequestData.getCommand() + ",cellNo:" + serialPortRequestData.getCellNo() + ", success = " + serialPortRequestData.isSuccess());
                if (onHardwareEventListener != null) {
                    switch (serialPortRequestData.getCommand()) {
                        case COMMAND_CONTROL_HEATING:
                        case COMMAND_CONTROL_LIGHT:
                        case COMMAND_CONTROL_DISINFECT_LIGHT:
                        case COMMAND_CONTROL_DOOR:
                            // The index is used only to mark a successful door command as open.
                            // The listener callback below runs even when the index is out of
                            // range.
                            int cellIndex = calculateCellIndex(serialPortRequestData.getBoardNo(), serialPortRequestData.getCellNo());

                            if (cellIndex < 0 || cellIndex >= cellCount) {
                                Log.e(TAG, "saveCellStatus protocol version = SERIAL_PORT_PROTOCOL_VERSION_06 格子索引错误，cellIndex = " + cellIndex);
                            } else {
                                // Both opening and closing commands count as a door command here,
                                // so either one marks the cell open.
                                if (serialPortRequestData.isSuccess() && serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_CONTROL_DOOR) {
                                    // A successful door result marks the cell as open. A later
                                    // reading of closed then counts as a change and fires
                                    // feedbackDoorClosed.
                                    cellStatuses[cellIndex].setDoorStatus(CellStatus.STATUS_OPEN);
                                }
                            }

                            // The listener gets the global cell number from
                            // convertBoardCellNoToCellNo. For a board missing from the list, the
                            // returned object's cell number is never set.
                            String messageId = serialPortRequestData.getMessageId();
                            // A non-empty message id given by the caller takes precedence.
                            // Otherwise the service's own request id is reported, as happens with
                            // the empty id passed by controlDoor(cellNo, state).
                            String requestId = TextUtils.isEmpty(messageId) ? serialPortRequestData.getRequestId() : messageId;
                            // 转换控板编号和格子编号到总的格子编号
                            onHardwareEventListener.onCommandResult(convertBoardCellNoToCellNo(serialPortRequestData.getBoardNo(),
                                    serialPortRequestData.getCellNo()).getCellNo(), serialPortRequestData.isSuccess(), serialPortRequestData.getCommand(), requestId);

                            // 检查异常恢复，先根据板号和格子号生成key，然后在map中查询到相同key才是成功的
                            checkExceptionRecover(serialPortRequestData);
                            // Recovery is checked after onCommandResult, for every reply of these
                            // four commands whether isSuccess is true or false.
                            break;

                        // Replies to any other command are only logged above.
                        default:

                            break;
                    }
                }
            }
        }

        @Override
        public void onSerialPortError(SerialPortRequestData serialPortRequestData, ErrorCode error) {
            Log.e(TAG, "onSerialPortError error message = " + error.getErrorMessage() + ",command:" + serialPortRequestData.getCommand());
            // With no listener set, errors are logged only, and checkException never records them
            // in exceptionMap.
            if (onHardwareEventListener != null) {
                switch (serialPortRequestData.getCommand()) {
                    case COMMAND_CONTROL_HEATING:
                    case COMMAND_CONTROL_LIGHT:
                    case COMMAND_CONTROL_DISINFECT_LIGHT:
                    case COMMAND_CONTROL_DOOR:
                        String messageId = serialPortRequestData.getMessageId();
                        String requestId = TextUtils.isEmpty(messageId) ? serialPortRequestData.getRequestId() : messageId;
                        // The result is always reported as false here, whatever the request's own
                        // success flag says.
                        onHardwareEventListener.onCommandResult(convertBoardCellNoToCellNo(serialPortRequestData.getBoardNo(),
                                serialPortRequestData.getCellNo()).getCellNo(), false, serialPortRequestData.getCommand(), requestId);
                        // Records the failure under its board-cell-command key so that a later
                        // reply with the same key reports recovery.
                        checkException(serialPortRequestData, error);
                        break;

                    default:

                        break;
                }
            }
        }
    };

    /**
     * 获取硬件接口构造方法
     *
     * @return 控制硬件指令对象
     */
    public static HardwareControlService getInstance() {
        // The first call runs the private constructor, which creates a Handler with the calling
        // thread's Looper. The first call must therefore come from a thread that has one, normally
        // the main thread.
        if (instance == null) {
            instance = new HardwareControlService();
        }
        return instance;
    }

    /**
     * Returns the list passed to start, not a copy, or null before any start.
     */
    public List<BoardInfo> getBoardInfoList() {
        return boardInfoList;
    }

    /**
     * 通过底层C代码获取支持的串口列表
     *
     * @return 串口列表
     */
    public static List<String> getSupportSerialPort() {
        // Entries come back as device paths followed by a space and further text.
        String[] serialPorts = SerialPortUtils.getAllDevices();

        List<String> list = new ArrayList<>();
        // Only names starting with /dev/ttyS are kept, so other device families are left out.
        for (String serialPort : serialPorts) {
            // Keeps the path before the first space, dropping the " (driver)" suffix the finder
            // appends, so "/dev/ttyS10 (serial)" gives "/dev/ttyS10".
            if (serialPort.startsWith("/dev/ttyS")) {
                // 格式 --> /dev/ttyS1
                list.add(serialPort.split(" ")[0]);
            }
        }
        return list;
    }

    /**
     * 启动串口通讯（VERSION_1，每个板默认1路）
     *
     * @param serialPortName 串口硬件名称 例如：/dev/ttyS1
     * @param boardCount     板块数量
     */
    public void start(String serialPortName, int boardCount) {
        // Boards are numbered 1 to boardCount with one cell each, so cell numbers equal board
        // numbers. The private start's result is dropped, so a repeated call fails silently.
        List<BoardInfo> boardInfoList = new ArrayList<>();
        for (int i = 0; i < boardCount; i++) {
            BoardInfo boardInfo = new BoardInfo();
            boardInfo.setBoardNo(i + 1);
            boardInfo.setCellCount(1);
            boardInfoList.add(boardInfo);
        }
        start(serialPortName, SerialPortServiceVersion.VERSION_1, boardInfoList);
    }

    /**
     * 启动串口通讯（VERSION_3）
     *
     * @param serialPortName 串口硬件名称 例如：/dev/ttyS1
     * @param boardCount     板块数量，每个板默认1路
     */
    public void startTurnOver(String serialPortName, int boardCount) {
        // Same one-cell-per-board layout as start(String, int), but it selects VERSION_3.
        List<BoardInfo> boardInfoList = new ArrayList<>();
        for (int i = 0; i < boardCount; i++) {
            BoardInfo boardInfo = new BoardInfo();
            boardInfo.setBoardNo(i + 1);
            boardInfo.setCellCount(1);
            boardInfoList.add(boardInfo);
        }
        start(serialPortName, SerialPortServiceVersion.VERSION_3, boardInfoList);
    }

    /**
     * 启动串口通讯（多板多路版本，VERSION_2）
     *
     * @param serialPortName 串口硬件名称 例如：/dev/ttyS1
     * @param boardInfoList  板块列表对象，包含板块编号以及该板对应的总格子数量
     */
    public HardwareErrorCode start(String serialPortName, List<BoardInfo> boardInfoList) {
        // Unlike the two int-count overloads, this returns the start result to the caller.
        return start(serialPortName, SerialPortServiceVersion.VERSION_2, boardInfoList);
    }

    /**
     * 根据底层板子对应的货道计算出系统总的货道
     */
    private void calculateCellCount() {
        // Sums cells over all boards. For example, boards with 8 and 12 cells give cellCount 20.
        cellCount = 0;
        for (BoardInfo boardInfo : boardInfoList) {
            cellCount += boardInfo.getCellCount();
        }
    }

    /**
     * 启动串口通讯，私有方法
     *
     * @param serialPortName 串口硬件名称 例如：/dev/ttyS1
     * @param version        硬件版本
     * @param boardInfoList  板块列表对象，包含板块编号以及该板对应的总格子数量
     * @return 启动结果。ERROR_SUCCESS:成功，ERROR_SERVICE_STARTED:串口服务已启动，ERROR_HARDWARE_VERSION:不支持的硬件版本
     */
    private HardwareErrorCode start(String serialPortName, SerialPortServiceVersion version, List<BoardInfo> boardInfoList) {
        // A second start is refused until stop clears the flag.
        if (started)
            return HardwareErrorConstant.ERROR_SERVICE_STARTED;// 已经调用过启动

        // The list is kept by reference. Its order defines global cell numbering for every
        // conversion in this class.
        this.boardInfoList = boardInfoList;
        this.serialPortServiceVersion = version;

        // 计算总共有多少格子
        calculateCellCount();

        // 初始化格子状态对象
        cellStatuses = new CellStatus[cellCount];
        // Entry i gets cell number i + 1, which is the invariant the index and number conversions
        // rely on.
        for (int i = 0; i < cellCount; i++) {
            CellStatus cellStatus = new CellStatus();
            cellStatus.setCellNo(i + 1);
            cellStatuses[i] = cellStatus;
        }
        // VERSION_1 uses SerialPortServiceV3, VERSION_2 uses V6 and VERSION_3 uses V5, all at
        // 115200 baud. For any other version, the layout and status array have already been
        // replaced, but started stays false.
        if (version == SerialPortServiceVersion.VERSION_1) {
            serialPortService = new SerialPortServiceV3(onSerialPortReceiveDataListener, serialPortName, 115200, boardInfoList, true);
        } else if (version == SerialPortServiceVersion.VERSION_2) {
            serialPortService = new SerialPortServiceV6(onSerialPortReceiveDataListener, serialPortName, 115200, boardInfoList, true);
        } else if (version == SerialPortServiceVersion.VERSION_3) {
            serialPortService = new SerialPortServiceV5(onSerialPortReceiveDataListener, serialPortName, 115200, boardInfoList);
        } else {
            return HardwareErrorConstant.ERROR_HARDWARE_VERSION;
        }

        started = true;
        return HardwareErrorConstant.ERROR_SUCCESS;// 启动成功
    }

    /**
     * Walks boards in list order and adds up the cell counts of boards before the match. For
     * example, with boards [1:8, 2:12], board 2 cell 3 gives 8 + 2 = 10. A board missing from the
     * list gives -1.
     */
    private int calculateCellIndexInBoardList(List<BoardInfo> list, int boardNo, int cellNo) {
        int cellIndex = 0;
        for (BoardInfo boardInfo : list) {
            if (boardInfo.getBoardNo() == boardNo) {
                cellIndex += cellNo - 1;
                return cellIndex;
            } else {
                cellIndex += boardInfo.getCellCount();
            }
        }
        return -1;
    }

    /**
     * 根据控制板号和格子号，计算该格子在格子状态列表中的索引。
     *
     * @param boardNo 目标控制板号
     * @param cellNo  目标格子号
     * @return 该格子在格子状态列表中的索引，找不到控制板时返回0
     */
    private int calculateCellIndex(int boardNo, int cellNo) {
        // Maps the not-found result -1 to index 0, so callers never see a negative value from a
        // missing board.
        int cellIndex = calculateCellIndexInBoardList(boardInfoList, boardNo, cellNo);
        return cellIndex == -1 ? 0 : cellIndex;
    }

    /**
     * Iterating a CopyOnWriteArrayList walks a snapshot, so entries added while the loop runs are
     * not seen.
     */
    private BoardCellNo getOpenDoorSuccessData(int cellNo) {
        synchronized (openDoorTimeQueue) {
            ListIterator<BoardCellNo> listIterator = openDoorTimeQueue.listIterator();
            while (listIterator.hasNext()) {
                BoardCellNo no = listIterator.next();
                // Queue entries hold board-level numbers, so each one is turned back into a global
                // cell number before comparing.
                int num = calculateCellIndex(no.getBoardNo(), no.getCellNo()) + 1;
                if (num == cellNo) {
                    return no;
                }
            }
            return null;
        }
    }

    // 检查异常恢复，先根据板号和格子号生成key，然后在map中查询到相同key才是成功的
    private void checkExceptionRecover(SerialPortRequestData serialPortRequestData) {
        // For example, board 2, cell 3 and a door command give "2-3-" followed by the command's
        // string form. checkException builds the same key from the same three values.
        String sequence = serialPortRequestData.getBoardNo() + "-" + serialPortRequestData.getCellNo() + "-" + serialPortRequestData.getCommand();
        HardwareErrorCode hardwareErrorCode = exceptionMap.get(sequence);
        // A match exists only after a failure was recorded for the same board, cell and command.
        // This runs only inside the branch where the listener is non-null.
        if (hardwareErrorCode != null) {
            ErrorRecoverModel errorRecoverModel = new ErrorRecoverModel();
            errorRecoverModel.setBoardNo(hardwareErrorCode.getBoardNo());
            errorRecoverModel.setCellNo(hardwareErrorCode.getCellNo());
            errorRecoverModel.setErrorCode(hardwareErrorCode.getErrorCode());
            errorRecoverModel.setErrorMessage(hardwareErrorCode.getErrorMessage());
            onHardwareEventListener.onExceptionRecover(errorRecoverModel);
            // Both branches remove this key. When it was the only entry, the map is simply
            // emptied.
            if (exceptionMap.size() > 1)
                exceptionMap.remove(sequence);
            else
                exceptionMap.clear();
        }
    }

    private void checkException(SerialPortRequestData serialPortRequestData, ErrorCode error) {
        // Copies the serial error's code and message, then adds the board and cell it belongs to.
        HardwareErrorCode hardwareErrorCode = new HardwareErrorCode(error.getErrorCode(), error.getErrorMessage());
        hardwareErrorCode.setBoardNo(serialPortRequestData.getBoardNo());
        hardwareErrorCode.setCellNo(serialPortRequestData.getCellNo());
        onHardwareEventListener.onException(hardwareErrorCode);
        String sequence = serialPortRequestData.getBoardNo() + "-" + serialPortRequestData.getCellNo() + "-" + serialPortRequestData.getCommand();
        // A later failure with the same key replaces the earlier one, so at most one failure per
        // key waits for recovery.
        exceptionMap.put(sequence, hardwareErrorCode);
    }

    /**
     * 关闭并结束串口通讯
     */
    public void stop() {
        // Neither handler is stopped here, and the board layout and cell statuses are kept.
        if (serialPortService != null) {
            serialPortService.stop();
        }
        // Clearing the flag lets a later start build a new layout and service.
        started = false;
    }

    /**
     * 清空给硬件发送数据后的超时队列
     */
    public void clearTimeOutQueue() {
        // Does nothing before the first start, while there is no service yet.
        if (serialPortService != null) {
            serialPortService.clearTimeOutQueue();
        }
    }

    /**
     * 获取在线的控制板编号列表
     *
     * @return 控制板编号列表
     */
    public List<Integer> getExistBoardList() {
        // Copies the service's list into a new one, so callers can change the result freely.
        List<Integer> boardNoList = new ArrayList<>();
        boardNoList.addAll(serialPortService.getBoardNumberList());
        return boardNoList;
    }

    /**
     * 根据控制板编号转换到格子编号
     *
     * @param boardNo     控制板编号
     * @param boardCellNo 该控制板内的格子编号
     */
    private BoardCellNo convertBoardCellNoToCellNo(int boardNo, int boardCellNo) {
        // Sums cell counts of boards whose number is lower than boardNo, and stops at the first
        // board whose number is higher. This relies on the list being in ascending board order.
        // For example, with [1:8, 2:12], board 2 cell 3 gives 11.
        BoardCellNo bcn = new BoardCellNo();
        int cellNo = 0;
        for (int i = 0; i < boardInfoList.size(); i++) {
            BoardInfo boardInfo = boardInfoList.get(i);
            if (boardNo > boardInfo.getBoardNo()) {
                cellNo += boardInfo.getCellCount();
            } else if (boardNo == boardInfo.getBoardNo()) {
                bcn.setBoardNo(boardNo);
                bcn.setCellNo(cellNo + boardCellNo);
                break;
            } else {
                break;
            }
        }
        return bcn;
    }

    /**
     * Inverse of convertBoardCellNoToCellNo. Cell 11 with [1:8, 2:12] becomes zero-based 10, which
     * passes the running total of 8 but not 20. That gives board 2, cell 10 - (20 - 12) + 1 = 3. A
     * number of 0 or past the total leaves the result unset.
     */
    private BoardCellNo convertCellNoToBoardCellNo(int cellNo) {
        BoardCellNo bcn = new BoardCellNo();
        cellNo--;
        int boardCellCount = 0;
        for (BoardInfo boardInfo : boardInfoList) {
            boardCellCount += boardInfo.getCellCount();
            if (cellNo < boardCellCount) {
                bcn.setBoardNo(boardInfo.getBoardNo());
                // 某格架上的有效格子编号，从1开始
                bcn.setCellNo(cellNo - (boardCellCount - boardInfo.getCellCount()) + 1);
                break;
            }
        }
        return bcn;
    }

    /**
     * 开柜门功能入口
     *
     * @param cellNo 目标开门格子号
     * @return 请求ID，串口服务未启动时返回空字符串
     */
    public String openDoor(int cellNo) {
        // Uses an empty message id, so the result callback carries the service's request id.
        return controlDoor(cellNo, true);// 开门
    }

    /**
     * 开柜门功能入口
     *
     * @param cellNo 目标开门格子号
     * @return 请求ID，串口服务未启动时返回空字符串
     */
    public String openDoor(int cellNo, String messageId) {
        return controlDoor(cellNo, true, messageId);// 开门
    }

    /**
     * Both opening and closing add an entry to openDoorTimeQueue, so door readings for this cell
     * are held back for 800 ms either way.
     */
    public String controlDoor(int cellNo, boolean state, String messageId) {
        if (!started)
            return "";
        Log.d("openDoor", "cellNo : " + cellNo);

        BoardCellNo bcn = convertCellNoToBoardCellNo(cellNo);
        bcn.setOpenTime(System.currentTimeMillis());
        openDoorTimeQueue.add(bcn);

        return serialPortService.controlFrontDoor(bcn.getBoardNo(), bcn.getCellNo(), state, messageId).getRequestId();
    }

    public String controlDoor(int cellNo, boolean state) {
        // An empty message id makes the result callback fall back to the service's request id.
        return controlDoor(cellNo, state, "");
    }

    /**
     * 开全部柜门功能入口
     *
     * @return 始终返回空字符串
     */
    public String openAllDoor() {
        // isControlAllDoor is cleared only when controlNextDoor passes the last cell, so calls
        // during a run are ignored.
        if (isControlAllDoor)
            return "";// 不能重复调用
        Log.d(TAG, "openAllDoor");
        isControlAllDoor = true;
        currentDoorIndex = 0;
        isOpenDoor = true;
        controlNextDoor();
        return "";
    }

    /**
     * 关闭柜门功能入口
     *
     * @return 始终返回空字符串
     */
    public String closeAllDoor() {
        // Shares the flag with openAllDoor, so neither walk can start while the other is still
        // running.
        if (isControlAllDoor)
            return "";//不能重复调用
        isControlAllDoor = true;
        currentDoorIndex = 0;
        isOpenDoor = false;
        controlNextDoor();
        return "";
    }

    /**
     * Each message runs one step of the all-door walk. Its no-argument constructor binds it to the
     * Looper of the thread that built this instance.
     */
    @SuppressLint("HandlerLeak")
    private Handler doorHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            controlNextDoor();
        }
    };

    /**
     * 依次控制每个格子门，每秒处理一个格子
     */
    private void controlNextDoor() {

        // Removing any pending step first means only one chain of steps is ever scheduled.
        doorHandler.removeMessages(0);
        // With 20 cells, steps run about a second apart. The 21st step finds the index equal to
        // cellCount and clears the flag.
        if (currentDoorIndex < cellCount) {
            int cellNo = cellStatuses[currentDoorIndex].getCellNo();
            BoardCellNo bcn = convertCellNoToBoardCellNo(cellNo);
            // 第一步：检测该格子的控制板是否在线
            boolean isBoardExist = serialPortService.checkBoardExist(bcn.getBoardNo());
            if (isBoardExist) {
                bcn.setOpenTime(System.currentTimeMillis());
                openDoorTimeQueue.add(bcn);
                // The returned request id is not kept, so results from this walk reach
                // onCommandResult with the service's request id.
                serialPortService.controlFrontDoor(bcn.getBoardNo(), bcn.getCellNo(), isOpenDoor, "").setLocalRead(true);
            } else {
                Log.d(TAG, "open all door No." + cellNo + "号控制板不在线");
            }
            // The next step is scheduled even when the board is offline, so offline cells still
            // take their one-second slot.
            doorHandler.sendEmptyMessageDelayed(0, 1000);
            currentDoorIndex++;
        } else {
            isControlAllDoor = false;
        }
    }

    /**
     * 灯光控制入口
     *
     * @param cellNo 目标格子
     * @param state  true：灯光打开 false：灯光关闭
     * @return 请求ID，串口服务未启动时返回空字符串
     */
    public String controlLight(int cellNo, boolean state) {
        // Reports through onCommandResult once the board replies, using the returned request id.
        if (!started)
            return "";
        BoardCellNo bcn = convertCellNoToBoardCellNo(cellNo);
        return serialPortService.controlLight(bcn.getBoardNo(), bcn.getCellNo(), state).getRequestId();
    }

    /**
     * 控制全部灯光控制入口
     *
     * @param state true：灯光打开，false：灯光关闭
     * @return 始终返回空字符串
     */
    public String controlAllLight(boolean state) {
        if (!started)
            return "";
        // Sends one request per cell back to back, with no delay between them.
        for (int i = 0; i < cellCount; i++) {
            int cellNo = cellStatuses[i].getCellNo();
            BoardCellNo bcn = convertCellNoToBoardCellNo(cellNo);
            serialPortService.controlLight(bcn.getBoardNo(), bcn.getCellNo(), state);// TODO:添加延时控制，上层接口应该执行成功对应的最后错误
        }
        return "";
    }

    /**
     * 紫外线灯光控制入口
     *
     * @param cellNo 紫外线灯目标格子
     * @param state  true：紫外线灯打开 false：紫外线灯关闭
     * @return 请求ID，串口服务未启动时返回空字符串
     */
    public String controlDisinfectLight(int cellNo, boolean state) {
        if (!started)
            return "";
        BoardCellNo bcn = convertCellNoToBoardCellNo(cellNo);
        return serialPortService.controlDisinfectLight(bcn.getBoardNo(), bcn.getCellNo(), state).getRequestId();
    }

    /**
     * 控制全部紫外线灯光控制入口
     *
     * @param state true：紫外线灯打开 false：紫外线灯关闭
     * @return 始终返回-1
     */
    public int controlAllDisinfectLight(boolean state) {
        // Returns -1 whether or not the service has started.
        if (!started)
            return -1;
        for (int i = 0; i < cellCount; i++) {
            int cellNo = cellStatuses[i].getCellNo();
            BoardCellNo bcn = convertCellNoToBoardCellNo(cellNo);
            serialPortService.controlDisinfectLight(bcn.getBoardNo(), bcn.getCellNo(), state);
            // TODO:添加延时控制，上层接口应该执行成功对应的最后错误
        }
        return -1;
    }

    /**
     * 加热控制入口
     *
     * @param cellNo 目标格子
     * @param state  控制状态。true:打开加热功能，false:关闭加热功能
     * @return 请求ID，串口服务未启动时返回空字符串
     */
    public String controlHeating(int cellNo, boolean state) {
        // The result arrives through onCommandResult as COMMAND_CONTROL_HEATING.
        if (!started)
            return "";
        BoardCellNo bcn = convertCellNoToBoardCellNo(cellNo);
        return serialPortService.controlHeating(bcn.getBoardNo(), bcn.getCellNo(), state).getRequestId();
    }

    /**
     * 全部加热控制入口
     *
     * @param state 控制状态。true:打开加热功能，false:关闭加热功能
     * @return 始终返回-1
     */
    public int controlAllHeating(boolean state) {
        if (!started)
            return -1;
        for (int i = 0; i < cellCount; i++) {
            int cellNo = cellStatuses[i].getCellNo();
            BoardCellNo bcn = convertCellNoToBoardCellNo(cellNo);
            serialPortService.controlHeating(bcn.getBoardNo(), bcn.getCellNo(), state);// TODO:添加延时控制，上层接口应该执行成功对应的最后错误
        }
        return -1;
    }

    /**
     * Indicator replies are not among the four commands the receive listener reports.
     */
    public String controlIndicatorLight(int cellNo, boolean state) {
        if (!started)
            return "";

        BoardCellNo bcn = convertCellNoToBoardCellNo(cellNo);
        return serialPortService.controlIndicator(bcn.getBoardNo(), bcn.getCellNo(), state).getRequestId();
    }

    /**
     * Queues one indicator request per cell and returns -1 in every case.
     */
    public int controlAllIndicatorLight(boolean state) {
        if (!started)
            return -1;

        for (int i = 0; i < cellCount; i++) {
            int cellNo = cellStatuses[i].getCellNo();
            BoardCellNo bcn = convertCellNoToBoardCellNo(cellNo);
            serialPortService.controlIndicator(bcn.getBoardNo(), bcn.getCellNo(), state);
        }
        return -1;
    }

    /**
     * 获取格子状态列表
     *
     * @return 格子状态列表
     */
    public List<CellStatus> getCellStatusList() {
        // The list is new, but it holds the same CellStatus objects, so later updates from the
        // receive listener show through it.
        if (!started)
            return null;
        List<CellStatus> cellStatusList = new ArrayList<>();
        for (CellStatus cellStatus : cellStatuses) {
            cellStatusList.add(cellStatus);
        }
        return cellStatusList;
    }

    /**
     * 获取指定格子状态
     *
     * @param cellNo 格子编号
     * @return 格子状态
     */
    public CellStatus getCellStatus(int cellNo) {
        if (!started)
            return null;
        // Converts to board-level numbers and back to an index, so the result follows the same
        // board layout as the receive path.
        BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
        // A cell number within range comes back here as index cellNo - 1; one of 0 or past the
        // total finds no board and gives -1, so null.
        int cellIndex = calculateCellIndexInBoardList(boardInfoList, boardCellNo.getBoardNo(), boardCellNo.getCellNo());
        if (cellIndex < 0 || cellIndex >= cellStatuses.length)
            return null;
        return cellStatuses[cellIndex];
    }

    /**
     * 设置硬件监听对象
     *
     * @param onHardwareEventListener 硬件事件监听对象
     */
    public void setOnHardwareEventListener(OnHardwareEventListener onHardwareEventListener) {
        // Only one listener is kept. Setting null silences every callback and stops failures from
        // being recorded for recovery.
        this.onHardwareEventListener = onHardwareEventListener;
    }

    /**
     * 定时读取格子状态（通用方法）
     */
    private void readCellStatus() {
        // Skips this round when the service's read queue holds more than 500 requests, so polls
        // do not pile up faster than replies.
        if (serialPortService instanceof SerialPortBaseService && ((SerialPortBaseService) serialPortService).readQueue.size() > 500) {
            return;
        }
        // These versions are started with one cell per board, so reading cell 1 of each online
        // board covers every cell.
        if (serialPortServiceVersion == SerialPortServiceVersion.VERSION_1 || serialPortServiceVersion == SerialPortServiceVersion.VERSION_3) {
            BoardCellNo bcn;
            for (int i = 0; i < cellCount; i++) {
                int cellNo = cellStatuses[i].getCellNo();
                bcn = convertCellNoToBoardCellNo(cellNo);
                boolean isBoardExist = serialPortService.checkBoardExist(bcn.getBoardNo());

                if (isBoardExist) {
                    serialPortService.readDoorStatus(bcn.getBoardNo(), 1);
                }
            }
        } else if (serialPortServiceVersion == SerialPortServiceVersion.VERSION_2) {
            // 每次读取的最大格子数量
            int maxBit = 6;
            // The batch size is 6 cells per request, or 3 on Android API levels above 22.
            if (Build.VERSION.SDK_INT > 22) {
                maxBit = 3;
            }
            for (BoardInfo boardInfo : boardInfoList) {
                // For example, 8 cells with batch size 3 give count 2 and remainder 2, so there
                // are three reads: start 1 for 3 cells, start 4 for 3, and start 7 for 2. Six
                // cells give two reads of 3.
                int count = boardInfo.getCellCount() / maxBit;
                int mod = boardInfo.getCellCount() % maxBit;
                if (mod > 0) {
                    // 剩余不足一组的格子单独读取一次
                    count += 1;
                }
                int bit = mod > 0 ? mod : maxBit;
                int start = 1;

                for (int i = 0; i < count; i++) {
                    int realBit = i == count - 1 ? bit : maxBit;

                    SerialPortRequestData readData = serialPortService.readAllDoorStatus(boardInfo.getBoardNo(), start, realBit);
                    // The start index travels with the request, so the reply handler can map entry
                    // i to cell start + i.
                    readData.setCellNoStartIndex(start);
                    readData.setCellNoLength(realBit);
                    readData.setLocalRead(true);
                    start += realBit;
                }
            }
        }
    }

    /**
     * 读取单板内的，格子状态
     *
     * @param boardNo       板子号
     * @param cellStartNo   格子起始号
     * @param cellReadCount 获取数量
     */
    private void readSingleBoardCellStatus(int boardNo, int cellStartNo, int cellReadCount) {
        // Nothing is queued when the board is offline.
        boolean isBoardExist = serialPortService.checkBoardExist(boardNo);
        if (isBoardExist) {
            SerialPortRequestData readData = serialPortService.readAllDoorStatus(boardNo, cellStartNo, cellReadCount);
            readData.setLocalRead(true);
            readData.setCellNoStartIndex(cellStartNo);
            readData.setCellNoLength(cellReadCount);
        }
    }

    /**
     * 读取单个格子 格子状态
     *
     * @param boardNo       控制板号
     * @param cellNo        格子号
     * @param cellReadCount 获取数量，仅VERSION_2使用
     * @param command       读取指令，VERSION_1和VERSION_3仅处理COMMAND_READ_DOOR_STATUS
     */
    private void readSingleCellStatus(int boardNo, int cellNo, int cellReadCount, SerialPortCommand command) {
        // In VERSION_1 and VERSION_3, only COMMAND_READ_DOOR_STATUS sends anything. VERSION_2
        // reads cellReadCount cells starting at cellNo.
        if (serialPortServiceVersion == SerialPortServiceVersion.VERSION_1 || serialPortServiceVersion == SerialPortServiceVersion.VERSION_3) {
            BoardCellNo bcn = new BoardCellNo();
            bcn.setBoardNo(boardNo);
            bcn.setCellNo(cellNo);
            // 第一步：检测该格子的控制板是否在线
            boolean isBoardExist = serialPortService.checkBoardExist(bcn.getBoardNo());
            if (isBoardExist && SerialPortCommand.COMMAND_READ_DOOR_STATUS == command) {
                SerialPortRequestData readData = serialPortService.readDoorStatus(bcn.getBoardNo(), bcn.getCellNo());
                // 返回的请求对象可能为空
                if (readData != null) {
                    readData.setLocalRead(true);
                }
            }
        } else if (serialPortServiceVersion == SerialPortServiceVersion.VERSION_2) {
            readSingleBoardCellStatus(boardNo, cellNo, cellReadCount);
        }
    }

    /**
     * 开始定时读取各格状态
     */
    private void startReadCellStatus() {
        // The first poll runs 500 ms after this call. Each poll then schedules the next one 1000
        // ms later.
        readCellStatusHandler.removeMessages(0);
        readCellStatusHandler.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * Reschedules itself after every poll, so polling continues for the life of the instance.
     * Polls before start find no service and no version, so they send nothing.
     */
    @SuppressLint("HandlerLeak")
    private Handler readCellStatusHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            readCellStatus();
            readCellStatusHandler.sendEmptyMessageDelayed(0, 1000);
        }
    };

    /**
     * Private, so getInstance is the only way to get an instance. The map is created at most once
     * and door polling starts before any start call.
     */
    private HardwareControlService() {
        if (exceptionMap == null)
            exceptionMap = new ConcurrentHashMap<>();
        startReadCellStatus();// 开始定时读取各格状态
    }

    /**
     * 硬件事件监听接口
     */
    public interface OnHardwareEventListener {

        /**
         * 控制指令发送结果回调
         *
         * @param cellNo    目标格子编号
         * @param result    执行结果。true:执行指令成功；false：执行指令失败
         * @param command   执行指令
         * @param requestId 消息ID，为空时为请求ID
         */
        void onCommandResult(int cellNo, boolean result, SerialPortCommand command, String requestId);

        /**
         * 格子异常事件
         *
         * @param error 异常对象
         */
        void onException(HardwareErrorCode error);

        /**
         * 格子异常恢复事件
         *
         * @param errorRecoverModel 恢复的异常对象
         */
        void onExceptionRecover(ErrorRecoverModel errorRecoverModel);

        /**
         * 格子门关闭反馈事件
         *
         * @param cellNo 格子号
         */
        void feedbackDoorClosed(int cellNo);
    }
}
