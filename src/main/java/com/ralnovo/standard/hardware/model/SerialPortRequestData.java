package com.ralnovo.standard.hardware.model;

import java.util.Objects;

/**
 * The type Serial port request data.
 *
 */
public class SerialPortRequestData {

    /**
     * 串口请求的唯一Id
     */
    private String requestId;

    /**
     * 发送至串口的命令
     */
    private byte[] sendData;

    /**
     * 串口接收到的命令
     */
    private byte[] receiveData;

    /**
     * 串口命令类型
     */
    private SerialPortCommand command;

    /**
     * 格子门状态列表
     */
    private DoorStatus[] doorStatusList = new DoorStatus[24];

    /**
     * 设置门状态列表数据的有效数量
     */
    private int doorStatusCount;

    /**
     * 主板编号/排编号
     */
    private int boardNo;

    /**
     * 格子号
     */
    private int cellNo;

    /**
     * 是否是本地读取
     */
    private boolean localRead;

    /**
     * 服务器的请求Id
     */
    private String serverRequestId;

    /**
     * 是否成功标识
     */
    private boolean success;

    /**
     * 格子号起始下标
     */
    private int cellNoStartIndex;

    /**
     * 格子号数量
     */
    private int cellNoLength;

    /**
     * 是否是开门
     */
    private boolean isOpen;

    /**
     * 错误回调信息
     */
    private String errorMessage;

    /**
     * 操作Id
     */
    private String messageId;

    /**
     * 接受串口数据的长度
     */
    private int receiveDataLength;

    /**
     * 超时数量
     */
    private int timeOutCount;

    /**
     * Gets request id.
     *
     * @return the request id
     */
    public String getRequestId() {
        return requestId;
    }

    /**
     * Sets request id.
     *
     * @param requestId the request id
     */
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * Gets send data.
     *
     * @return the send data
     */
    public byte[] getSendData() {
        // Returns the stored array itself, so changes made by the caller show up in this request.
        return sendData;
    }

    /**
     * Sets send data.
     *
     * @param sendData the send data
     */
    public void setSendData(byte[] sendData) {
        this.sendData = sendData;
    }

    /**
     * Get receive data.
     *
     * @return the byte [ ]
     */
    public byte[] getReceiveData() {
        return receiveData;
    }

    /**
     * Sets receive data.
     *
     * @param receiveData the receive data
     */
    public void setReceiveData(byte[] receiveData) {
        // Stores the array by reference; receiveDataLength is kept separately and is never derived
        // from it.
        this.receiveData = receiveData;
    }

    /**
     * Sets receive data length.
     *
     * @param receiveDataLength the receive data length
     */
    public void setReceiveDataLength(int receiveDataLength) {
        this.receiveDataLength = receiveDataLength;
    }

    /**
     * Gets receive data length.
     *
     * @return the receive data length
     */
    public int getReceiveDataLength() {
        return receiveDataLength;
    }

    /**
     * Gets command.
     *
     * @return the command
     */
    public SerialPortCommand getCommand() {
        return command;
    }

    /**
     * Sets command.
     *
     * @param command the command
     */
    public void setCommand(SerialPortCommand command) {
        this.command = command;
    }

    /**
     * Get door status list door status [ ].
     *
     * @return the door status [ ]
     */
    public DoorStatus[] getDoorStatusList() {
        // Returns the live array, not a copy. It starts as 24 null slots, and only the first
        // doorStatusCount entries are meant to be read.
        return doorStatusList;
    }

    /**
     * Sets door status list.
     *
     * @param doorStatusList the door status list
     */
    public void setDoorStatusList(DoorStatus[] doorStatusList) {
        // Replaces the array by reference. Its length need not be 24, and doorStatusCount is not
        // updated to match.
        this.doorStatusList = doorStatusList;
    }

    /**
     * Sets door status count.
     *
     * @param doorStatusCount the door status count
     */
    public void setDoorStatusCount(int doorStatusCount) {
        this.doorStatusCount = doorStatusCount;
    }

    /**
     * Get door status count int.
     *
     * @return the int
     */
    public int getDoorStatusCount() {
        return doorStatusCount;
    }

    /**
     * Gets board no.
     *
     * @return the board no
     */
    public int getBoardNo() {
        return boardNo;
    }

    /**
     * Sets board no.
     *
     * @param boardNo the board no
     */
    public void setBoardNo(int boardNo) {
        this.boardNo = boardNo;
    }

    /**
     * Is check hardware command boolean.
     *
     * @return the boolean
     */
    public boolean isCheckHardwareCommand() {
        // Returns false when no command has been set, since null never equals a constant.
        return getCommand() == SerialPortCommand.COMMAND_CHECK_HARDWARE;
    }

    /**
     * Is set cell count command boolean.
     *
     * @return the boolean
     */
    public boolean isSetCellCountCommand() {
        return getCommand() == SerialPortCommand.COMMAND_SET_BOARD_CELL_COUNT;
    }

    /**
     * Sets cell no.
     *
     * @param cellNo the cell no
     */
    public void setCellNo(int cellNo) {
        this.cellNo = cellNo;
    }

    /**
     * Get cell no int.
     *
     * @return the int
     */
    public int getCellNo() {
        return cellNo;
    }

    /**
     * Is local read boolean.
     *
     * @return the boolean
     */
    public boolean isLocalRead() {
        return localRead;
    }

    /**
     * Sets local read.
     *
     * @param localRead the local read
     */
    public void setLocalRead(boolean localRead) {
        this.localRead = localRead;
    }

    /**
     * Gets server request id.
     *
     * @return the server request id
     */
    public String getServerRequestId() {
        return serverRequestId;
    }

    /**
     * Sets server request id.
     *
     * @param serverRequestId the server request id
     */
    public void setServerRequestId(String serverRequestId) {
        this.serverRequestId = serverRequestId;
    }

    /**
     * Sets open.
     *
     * @param open the open
     */
    public void setOpen(boolean open) {
        isOpen = open;
    }

    /**
     * Is open boolean.
     *
     * @return the boolean
     */
    public boolean isOpen() {
        return isOpen;
    }

    /**
     * Is success boolean.
     *
     * @return the boolean
     */
    public boolean isSuccess() {
        // Stays false until setSuccess(true) is called.
        return success;
    }

    /**
     * Sets success.
     *
     * @param success the success
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Sets error message.
     *
     * @param errorMessage the error message
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Gets error message.
     *
     * @return the error message
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Sets cell no start index.
     *
     * @param cellNoStartIndex the cell no start index
     */
    public void setCellNoStartIndex(int cellNoStartIndex) {
        // There is no range check; the start index and the length are stored as given and never
        // checked against each other.
        this.cellNoStartIndex = cellNoStartIndex;
    }

    /**
     * Gets message id.
     *
     * @return the message id
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Sets message id.
     *
     * @param messageId the message id
     */
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Gets cell no start index.
     *
     * @return the cell no start index
     */
    public int getCellNoStartIndex() {
        return cellNoStartIndex;
    }

    /**
     * Sets cell no length.
     *
     * @param cellNoLength the cell no length
     */
    public void setCellNoLength(int cellNoLength) {
        this.cellNoLength = cellNoLength;
    }

    /**
     * Get cell no length int.
     *
     * @return the int
     */
    public int getCellNoLength() {
        return cellNoLength;
    }

    /**
     * Gets time out count.
     *
     * @return the time out count
     */
    public int getTimeOutCount() {
        return timeOutCount;
    }

    /**
     * Sets time out count.
     *
     * @param timeOutCount the time out count
     */
    public void setTimeOutCount(int timeOutCount) {
        this.timeOutCount = timeOutCount;
    }

    /**
     * Add time out count.
     */
    public void addTimeOutCount() {
        // Counts up without limit, and only setTimeOutCount resets it. Past Integer.MAX_VALUE it
        // wraps to a negative number.
        this.timeOutCount++;
    }

    /**
     * Two requests are equal when their requestId values are equal, including when both are null;
     * every other field is ignored.
     */
    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false; an instance of a subclass
        // can still match.
        if (obj instanceof SerialPortRequestData) {
            return Objects.equals(((SerialPortRequestData) obj).getRequestId(), this.getRequestId());
        }
        return false;
    }

    /**
     * Taken from requestId alone, as equals is, so equal requests hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(getRequestId());
    }
}
