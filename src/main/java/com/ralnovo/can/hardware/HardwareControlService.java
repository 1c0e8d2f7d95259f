/*
 * Drives cabinet boards over a serial link. Callers address cells by a global number, which
 * conversionCell maps to a zero-based board and a cell within that board, using the ordered board
 * list that start fills. Door opens and queued light, heat and disinfection opens wait in per-kind
 * lists, and checkCellNextControl sends them one at a time, only while VendingControl reports no
 * active operation. onCellOpenFinish, registered with SerialOperation in start, sends the next
 * step each time. The direct control methods and the controlAll methods skip the queues and send
 * at once.
 */
package com.ralnovo.can.hardware;

import android.content.Context;
import android.text.TextUtils;

import com.ralnovo.can.hardware.model.BoardCellNo;
import com.ralnovo.can.hardware.model.BoardInfo;
import com.ralnovo.can.hardware.model.CellLightColor;
import com.ralnovo.can.hardware.model.ErrorRecoverModel;
import com.ralnovo.can.hardware.model.HardwareErrorCode;
import com.ralnovo.can.hardware.model.SerialPortCommand;
import com.dalvotec.lynn.sell.bean.SmartCabinetCellBean;
import com.dalvotec.lynn.sell.config.RuntimeState;
import com.dalvotec.lynn.sell.util.FileLogger;
import com.dalvotec.lynn.sell.control.VendingControl;
import com.dalvotec.lynn.sell.listener.CellOpenListener;
import com.dalvotec.lynn.sell.serial.SerialOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class HardwareControlService implements CellOpenListener {

    /**
     * Single eager instance behind a private constructor, so every caller shares the queues, maps
     * and board list through getInstance.
     */
    private static HardwareControlService service = new HardwareControlService();
    private final String TAG = HardwareControlService.class.getName();
    /**
     * Static guard: a second start is ignored until stop clears it.
     */
    private static boolean m_bHasInit = false;

    /**
     * 硬件事件监听器
     */
    public interface OnHardwareEventListener {

        /**
         * 指令返回接口
         * 
         * @param messageId
         *            请求指令的messageId
         * @param isSuccess
         *            是否成功
         */
        void onCommandResult(int cellID, boolean isSuccess, String messageId);

        /**
         * 函数说明：推送异常事件
         * 
         * @param errorCode
         */
        void onException(HardwareErrorCode errorCode);

        /**
         * 函数说明：推送异常恢复事件<br>
         * 
         * @param model
         */
        void onExceptionRecover(ErrorRecoverModel model);

        /**
         * 函数说明：推送货道状态改变事件
         */
        void cellStatusChangedListener(int cellIndex, SerialPortCommand cellCommand, boolean isOpen);
        
        void feedbackDoorClosed(int cellIndex);
        
    }

    /**
     * BoardInfo entries in the order given to start; that order defines global cell numbering,
     * with the first board's cells numbered first.
     */
    private List m_boardInfoList = new ArrayList();

    private SerialOperation operation = SerialOperation.getInstanceof();
    private VendingControl m_cellStatusManage;

    /**
     * FIFO queues of boxed global cell IDs waiting to be opened; index 0 is the next to send.
     */
    private List m_openCellDoorList = new ArrayList();
    private List m_openCellLightList = new ArrayList();
    private List m_openCellHeatList = new ArrayList();
    private List m_openCellCleanseList = new ArrayList();

    /**
     * Global cell ID to message ID maps; openDoor fills the door map, and a repeated cellID
     * replaces its earlier message ID.
     */
    private HashMap m_cellOperMsgMap = new HashMap();
    private HashMap m_cellLightMsgMap = new HashMap();
    private HashMap m_cellHeatMsgMap = new HashMap();
    private HashMap m_cellDisinfectMsgMap = new HashMap();

    private HardwareControlService() {
        FileLogger.logInfo(TAG, getSDKVersion());
        m_cellStatusManage= VendingControl.getInstance();
    }

    private void checkCellNextControl() {
        // Sends at most one action per call, in fixed priority: doors, then lights, heat, then
        // disinfection. While VendingControl is active nothing is sent, and queued items wait for
        // the next onCellOpenFinish or new request.
        if (!VendingControl.isActive()) {
            if (hasCellDoorOpen()) {
                openNextDoorCell();
            } else if (hasCellLightOpen()) {
                openNextCellLight();
            } else if (hasCellHeatOpen()) {
                openNextCellHeat();
            } else if (hasCellCleanseOpen()) {
                openNextCellCleanse();
            }
        }
    }

    private void controlCellCleanse(int cellID, boolean isOpen) {
        try {
            // startDisinfect receives the global cellID while the serial call receives the
            // board-local cell; exceptions are caught and printed, so a queue step never throws
            // back to its caller.
            BoardCellNo boardCellNo = conversionCell(cellID);
            if (boardCellNo != null) {
                int cabinetID = boardCellNo.getCabinetID();
                int cell = boardCellNo.getCellID();
                FileLogger.logIfEnabled(TAG,
                          "openCellCleanse cellID = " + cellID + " conver - cabinetID = " + cabinetID
                                  + " cell = " + cell + " isOpen = " + isOpen);
                if (isOpen) {
                    // The status manager is told before the serial open command goes out.
                    m_cellStatusManage.startDisinfect(cabinetID,cellID);
                    operation.openCellCleanse(cabinetID, cell);
                } else {
                    operation.closeCellCleanse(cabinetID, cell);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void controlCellHeat(int cellID, boolean isOpen) {
        try {
            BoardCellNo boardCellNo = conversionCell(cellID);
            if (boardCellNo != null) {
                int cabinetID = boardCellNo.getCabinetID();
                int cell = boardCellNo.getCellID();
                FileLogger.logIfEnabled(TAG,
                          "openCellHeat cellID = " + cellID + " conver - cabinetID = " + cabinetID
                                  + " cell = " + cell + " isOpen = " + isOpen);
                if (isOpen) {
                    // Same order as disinfection: startHeating gets the global cellID first, then
                    // the board-local open is sent.
                    m_cellStatusManage.startHeating(cabinetID, cellID);
                    operation.openCellHeat(cabinetID, cell);
                } else {
                    operation.closeCellHeat(cabinetID, cell);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void controlCellLight(int cellID, boolean isOpen) {
        try {
            BoardCellNo boardCellNo = conversionCell(cellID);
            if (boardCellNo != null) {
                int cabinetID = boardCellNo.getCabinetID();
                int cell = boardCellNo.getCellID();
                FileLogger.logIfEnabled(TAG,
                          "openCellLight cellID = " + cellID + " conver - cabinetID = " + cabinetID
                                  + " cell = " + cell + " isOpen = " + isOpen);
                // The open path runs only when isOpen is true and no vending operation is active;
                // every other combination takes the close branch.
                if (isOpen && !VendingControl.isActive()) {
                    m_cellStatusManage.startLight(cabinetID, cellID);
                    // The light queue head is dropped here, once the open is sent, not in
                    // openNextCellLight. It is the head whatever cellID is.
                    if (m_openCellLightList.size() > 0) {
                        m_openCellLightList.remove(0);
                    }
                    operation.openCellLight(cabinetID, cell);
                } else {
                    operation.closeCellLight(cabinetID, cell);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将全局货道号转换为板号(从0开始)和板内货道号
     */
    private BoardCellNo conversionCell(int cellID) {
        // Walks boards in list order with a running cell total; the first board whose total
        // reaches cellID owns it. With boards of 8 and 10 cells, cellID 12 passes the first (8 <
        // 12) and stops at the second (18 >= 12). If cellID exceeds all cells, or the list is
        // empty, the object comes back with no setter called; it is never null.
        BoardCellNo boardCellNo = new BoardCellNo();
        int count = 0;
        Iterator iterator = m_boardInfoList.iterator();
        while (iterator.hasNext()) {
            BoardInfo boardInfo = (BoardInfo) iterator.next();
            count += boardInfo.getCellCount();
            if (count >= cellID) {
                boardCellNo.setCabinetID(boardInfo.getBoardNo() - 1);
                // Subtracting the cells of earlier boards gives a 1-based index in this board: in
                // the 8 and 10 example, cellID 12 becomes cell 12 - 8 = 4 and cellID 8 stays cell
                // 8 on the first board.
                boardCellNo.setCellID(cellID - (count - boardInfo.getCellCount()));
                break;
            }
        }
        return boardCellNo;
    }

    public static HardwareControlService getInstance() {
        return service;
    }

    private void handleCellCleanse(int cellID, boolean isOpen) {
        // Opens are queued and gated by checkCellNextControl; closes are sent at once without
        // queueing. The heat and light handlers below follow the same split.
        if (isOpen) {
            m_openCellCleanseList.add(cellID);
            checkCellNextControl();
        } else {
            controlCellCleanse(cellID, isOpen);
        }
    }

    private void handleCellHeat(int cellID, boolean isOpen) {
        if (isOpen) {
            m_openCellHeatList.add(cellID);
            checkCellNextControl();
        } else {
            controlCellHeat(cellID, isOpen);
        }
    }

    private void handleCellLight(int cellID, boolean isOpen) {
        if (isOpen) {
            m_openCellLightList.add(cellID);
            checkCellNextControl();
        } else {
            controlCellLight(cellID, isOpen);
        }
    }

    @Override
    public void onCellOpenFinish(int cabinetID,int cellID,boolean isSuccess) {
        FileLogger.logInfo(TAG,"onCellOpenFinish --- cabinetID = " + cabinetID +" cellID = "+ cellID + " isSuccess = " +isSuccess);
        checkCellNextControl();
    }

    public void controlAllDisinfectLight(boolean isOpen) {
        FileLogger.logInfo(TAG, "controlAllDisinfectLight isOpend = " + isOpen);
        FileLogger.logIfEnabled(TAG," controlAllDisinfectLight  isOpend = " + isOpen);
        try {
            // Visits every cell of every board, computes its global number with getCell and sends
            // directly, bypassing the queue and the VendingControl check.
            Iterator iterator = m_boardInfoList.iterator();
            while (iterator.hasNext()) {
                BoardInfo boardInfo = (BoardInfo) iterator.next();
                int cabinetID = boardInfo.getBoardNo() - 1;
                int cellCount = boardInfo.getCellCount();
                for (int i = 1; i <= cellCount; i++) {
                    // i runs from 1 to cellCount because cell numbers inside a board start at 1.
                    int cell = getCell(cabinetID, i);
                    controlDisinfectLight(cell, isOpen);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void controlAllHeating(boolean isOpen) {
        FileLogger.logInfo(TAG, "controlAllHeating isOpend = " + isOpen);
        FileLogger.logIfEnabled(TAG," controlAllHeating  isOpend = " + isOpen);
        try {
            Iterator iterator = m_boardInfoList.iterator();
            while (iterator.hasNext()) {
                BoardInfo boardInfo = (BoardInfo) iterator.next();
                int cabinetID = boardInfo.getBoardNo() - 1;
                int cellCount = boardInfo.getCellCount();
                for (int i = 1; i <= cellCount; i++) {
                    int cell = getCell(cabinetID, i);
                    controlHeating(cell, isOpen);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void controlAllIndicatorLight(boolean isOpen) {
        // Only logs; no serial command is sent for indicator lights.
        FileLogger.logInfo(TAG, "controlAllIndicatorLight isOpend = " + isOpen);
    }

    public void controlAllLight(boolean isOpen) {
        FileLogger.logInfo(TAG, "controlAllLight isOpend = " + isOpen);
        FileLogger.logIfEnabled(TAG," controlAllLight  isOpend = " + isOpen);
        try {
            Iterator iterator = m_boardInfoList.iterator();
            while (iterator.hasNext()) {
                BoardInfo boardInfo = (BoardInfo) iterator.next();
                int cabinetID = boardInfo.getBoardNo() - 1;
                int cellCount = boardInfo.getCellCount();
                for (int i = 1; i <= cellCount; i++) {
                    int cell = getCell(cabinetID, i);
                    controlLight(cell, isOpen);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String controlDisinfectLight(int cellID, boolean isOpen) {
        // Passing null means the returned message ID is null; no ID is generated here, unlike
        // openDoor.
        return controlDisinfectLight(null, cellID, isOpen);
    }

    public String controlDisinfectLight(String messageId, int cellID, boolean isOpen) {
        FileLogger.logIfEnabled(TAG," controlDisinfectLight cellID = " + cellID+" isOpen = "+isOpen);
        FileLogger.logInfo(TAG," controlDisinfectLight cellID = " + cellID+" isOpen = "+isOpen);
        BoardCellNo boardCellNo = conversionCell(cellID);
        // Sent immediately, without the queue or the startDisinfect call that controlCellCleanse
        // makes.
        if (isOpen) {
            operation.openCellCleanse(boardCellNo.getCabinetID(), boardCellNo.getCellID());
        } else {
            operation.closeCellCleanse(boardCellNo.getCabinetID(), boardCellNo.getCellID());
        }
        return messageId;
    }

    public String controlHeating(int cellID, boolean isOpen) {
        return controlHeating(null, cellID, isOpen);
    }

    public String controlHeating(String messageId, int cellID, boolean isOpen) {
        FileLogger.logIfEnabled(TAG," controlHeating cellID = " + cellID+" isOpen = "+isOpen);
        FileLogger.logInfo(TAG," controlHeating cellID = " + cellID+" isOpen = "+isOpen);
        BoardCellNo boardCellNo = conversionCell(cellID);
        if (isOpen) {
            // Sent immediately, without the queue or the startHeating call.
            operation.openCellHeat(boardCellNo.getCabinetID(), boardCellNo.getCellID());
        } else {
            operation.closeCellHeat(boardCellNo.getCabinetID(), boardCellNo.getCellID());
        }
        return messageId;
    }

    public void controlIndicatorLight(int cellID, boolean isOpen) {
        FileLogger.logInfo(TAG, "controlIndicatorLight isOpend = " + isOpen);
        FileLogger.logIfEnabled(TAG," controlIndicatorLight cellID = " + cellID +" isOpend = "+isOpen);
    }

    public String controlLight(int cellID, boolean isOpen) {
        return controlLight(null, cellID, isOpen);
    }

    public String controlLight(String messageId, int cellID, boolean isOpen) {
        FileLogger.logInfo(TAG," controlLight cellID = " + cellID+" isOpen = "+isOpen);
        FileLogger.logIfEnabled(TAG," controlLight cellID = " + cellID+" isOpen = "+isOpen);
       
        BoardCellNo boardCellNo = conversionCell(cellID);
        if (isOpen) {
            // Sent immediately, without the queue or the startLight call.
            operation.openCellLight(boardCellNo.getCabinetID(), boardCellNo.getCellID());
        } else {
            operation.closeCellLight(boardCellNo.getCabinetID(), boardCellNo.getCellID());
        }
        return messageId;
    }

    public void controlLightColor(int cellID,CellLightColor color) {
        // No range check: an unknown cellID yields a BoardCellNo whose setters were never called.
        BoardCellNo boardCellNo = conversionCell(cellID);
        int cabinetID = boardCellNo.getCabinetID();
        int cell = boardCellNo.getCellID();
        operation.controlCellLightColor(cabinetID, cell, color);
    }

    public void controlSerialLog(boolean isEnabled) {
        // Turns logIfEnabled output on or off for everything that logs through FileLogger.
        FileLogger.setEnabled(isEnabled);
    }

    public Map getAllCellStatus() {
        if(operation==null)
        {
            return null;
        }
        return operation.getAllCellStatus();
    }

    public Map getCabinetCellStatus(int cabinetIndex) {
        if(operation==null)
        {
            return null;
        }
        // Callers give 1-based cabinet numbers; the serial layer gets cabinetIndex - 1, matching
        // the boardNo - 1 used elsewhere.
        return operation.getCellStatus(cabinetIndex - 1);
    }

    public int getCabinetNum() {
        if(m_boardInfoList==null){
            return 0;
        }

        return m_boardInfoList.size();
    }

    public int getCell(int cabinetID, int index) {
        // Adds the cell counts of boards at list positions before cabinetID, then adds index. With
        // counts 8 and 10, getCell(1, 3) is 8 + 3 = 11, and cabinetID 0 leaves index unchanged.
        // cabinetID is read as a list position, so it lines up with boardNo - 1 only when boards
        // are listed by ascending board number.
        int cell = 0;
        for (int i = 0; i < m_boardInfoList.size(); i++) {
            if (i < cabinetID) {
                cell += ((BoardInfo) m_boardInfoList.get(i)).getCellCount();
            }
        }
        return cell + index;
    }

    public String getCellControlMessage(int cellID, SerialPortCommand command) {
        // Returns null for a null command and for any kind not listed below.
        if (command != null) {
            switch (command) {
                case COMMAND_CONTROL_DOOR:
                    return getCellOpenMessage(cellID);
                case COMMAND_CONTROL_LIGHT:
                    return getControlCellLightMessage(cellID);
                case COMMAND_CONTROL_HEATING:
                    return getControlCellHeatMessage(cellID);
                case COMMAND_CONTROL_DISINFECT_LIGHT:
                    return getControlCellCleanseMessage(cellID);
                default:
                    break;
            }
        }
        return null;
    }

    public String getCellOpenMessage(int cellID) {
        String messageId = null;
        if (m_cellOperMsgMap != null) {
            messageId = (String) m_cellOperMsgMap.get(cellID);
        }
        return messageId;
    }

    public SmartCabinetCellBean getCellStatus(int cellID) {
        SmartCabinetCellBean cellBean = null;
        Map map = getAllCellStatus();
        if(map==null)
        {
            return null;
        }
        // Returns null when the status map has no entry for this cellID.
        cellBean = (SmartCabinetCellBean) map.get(cellID);
        return cellBean;
    }

    public String getControlCellCleanseMessage(int cellID) {
        String messageId = null;
        if (m_cellDisinfectMsgMap != null) {
            messageId = (String) m_cellDisinfectMsgMap.get(cellID);
        }
        return messageId;
    }

    public String getControlCellHeatMessage(int cellID) {
        String messageId = null;
        if (m_cellHeatMsgMap != null) {
            messageId = (String) m_cellHeatMsgMap.get(cellID);
        }
        return messageId;
    }

    public String getControlCellLightMessage(int cellID) {
        String messageId = null;
        if (m_cellLightMsgMap != null) {
            messageId = (String) m_cellLightMsgMap.get(cellID);
        }
        return messageId;
    }

    public int getMcuVersion() {
        // The cast drops any fraction of the MCU version.
        return (int)RuntimeState.getMcuVersion();
    }

    public String getSDKVersion() {
        // Fixed version string, logged by the constructor.
        return "1.1.3";
    }

    private boolean hasCellCleanseOpen() {
        return hasCellOpen(m_openCellCleanseList);
    }

    private boolean hasCellDoorOpen() {
        return hasCellOpen(m_openCellDoorList);
    }

    private boolean hasCellHeatOpen() {
        return hasCellOpen(m_openCellHeatList);
    }

    private boolean hasCellLightOpen() {
        return hasCellOpen(m_openCellLightList);
    }

    private boolean hasCellOpen(List cellList) {
        // Null-safe emptiness test shared by the four queue checks.
        return cellList != null && cellList.size() > 0;
    }

    private void openCellDoor(int cellID) {
        try {
            BoardCellNo boardCellNo = conversionCell(cellID);
            if (boardCellNo != null) {
                int cabinetID = boardCellNo.getCabinetID();
                int cell = boardCellNo.getCellID();
                FileLogger.logIfEnabled(TAG,
                          "openCellDoor cellID = " + cellID + " - cabinetID = " + cabinetID + " cell = " + cell);
                // Sends the zero-based board and the 1-based cell within it.
                operation.openSnackCell(boardCellNo.getCabinetID(), boardCellNo.getCellID());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openNextCellCleanse() {
        try {
            // checkCellNextControl calls this only with a non-empty list. Removal follows the
            // send, and controlCellCleanse catches its own exceptions, so the head is dropped even
            // if the send failed.
            int cellID = (Integer) m_openCellCleanseList.get(0);
            controlCellCleanse(cellID, true);
            m_openCellCleanseList.remove(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openNextCellHeat() {
        try {
            // Same order as cleanse: send, then drop the head.
            int cellID = (Integer) m_openCellHeatList.get(0);
            controlCellHeat(cellID, true);
            m_openCellHeatList.remove(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openNextCellLight() {
        try {
            int cellID = (Integer) m_openCellLightList.get(0);
            controlCellLight(cellID, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openNextDoorCell() {
        // Guarded by size, so an empty door queue is a no-op.
        if (m_openCellDoorList.size() > 0) {
            int cellID = (Integer) m_openCellDoorList.get(0);
            openCellDoor(cellID);
            m_openCellDoorList.remove(0);
        }
    }

    public void openAllDoor() {
        // Each cell gets its own openDoor call, and so its own generated message ID; all are
        // queued, so doors open one at a time.
        Iterator iterator = m_boardInfoList.iterator();
        while (iterator.hasNext()) {
            int cellID;
            BoardInfo boardInfo = (BoardInfo) iterator.next();
            int cabinetID = boardInfo.getBoardNo() - 1;
            int cellCount = boardInfo.getCellCount();
            for (int i = 1; i <= cellCount; i++) {
                cellID = getCell(cabinetID, i);
                openDoor(new int[] { cellID });
            }
        }
    }

    public String openDoor(String messageId, int... cellID) {
        FileLogger.logInfo(TAG, "openDoor messageID = " + messageId);
        // A null or empty ID is replaced with a random UUID with its dashes removed, 32 hex
        // characters; a supplied ID is kept and returned.
        if (TextUtils.isEmpty(messageId)) {
            messageId = UUID.randomUUID().toString().replaceAll("-", "");
        }
        // Every cell in one call shares this messageId, and the order of cellID is the order in
        // which the doors are queued.
        for (int id : cellID) {
            FileLogger.logInfo(TAG, "openDoor cellID = " + id);
            m_cellOperMsgMap.put(id, messageId);
            m_openCellDoorList.add(id);
        }
        // Sends the first queued step right away if nothing is active; the rest follow through
        // onCellOpenFinish.
        checkCellNextControl();
        FileLogger.logInfo(TAG,"openDoor Uniquely identifies = " + messageId);
        return messageId;
    }

    public String openDoor(int... cellID) {
        FileLogger.logInfo(TAG, "openDoor ---- ");
        return openDoor(null, cellID);
    }

    /**
     * 函数说明：添加事件监听器
     * 
     * @param listener
     */
    public void setOnHardwareEventListener(OnHardwareEventListener listener) {
        // Forwards to SerialOperation; this class itself invokes no listener method.
        operation.setOnHardwareEventListener(listener);
    }

    /**
     * 开始初始化
     * @param context     上下文
     * @param devPath     设备节点
     * @param boardInfos  货道信息
     */
    public void start(Context context, String devPath, List boardInfos, boolean isEnabled) {

        // A repeated start returns before touching the board list or the serial port.
        if (m_bHasInit) {
            FileLogger.logInfo(TAG, "start --- already init");
            return;
        }
        FileLogger.logInfo(TAG, "start --- done");
        m_bHasInit = true;
        // Clears the board list before refilling it, so boards from before a stop do not remain.
        if (m_boardInfoList != null) {
            m_boardInfoList.clear();
            FileLogger.logInfo(TAG, "start --- m_boardInfoList.size() = "+m_boardInfoList.size());

        }

        int maxPollingNum = 0;
        if (boardInfos != null) {

            Iterator iterator = boardInfos.iterator();
            while (iterator.hasNext()) {
                BoardInfo boardInfo = (BoardInfo) iterator.next();
                FileLogger.logInfo(TAG,"boadNo = "+ boardInfo.getBoardNo() + " cellCount = "+boardInfo.getCellCount());
                m_boardInfoList.add(boardInfo);
                // 每8个货道轮询一次
                int i = boardInfo.getCellCount() / 8;
                // Rounds up: 10 cells gives 10 / 8 = 1 with remainder 2, so 2 polls, while 16
                // gives exactly 2. The largest value across boards is kept.
                if (boardInfo.getCellCount() % 8 != 0) {
                    i++;
                }
                if (i > maxPollingNum) {
                    maxPollingNum = i;
                }
            }
        }

        // Serial setup comes after the list is filled, because cabinet count and polling number
        // are taken from it. Registering this object as listener links onCellOpenFinish to the
        // queue.
        operation.initSerial(context, devPath);
        operation.setCabinetNum(m_boardInfoList.size());
        operation.setCabinetPollingNum(maxPollingNum);
        operation.setOnCellOpenListener(this);
    }

    /**
     * 停止服务
     */
    public void stop() {
        FileLogger.logInfo(TAG, "stop --- ");

        // Only the flag and serial link are reset; queues and message maps keep their contents,
        // and the board list is cleared by the next start.
        m_bHasInit = false;
        if(operation!=null)
        {
            operation.closeSerial();
        }
    }
}
