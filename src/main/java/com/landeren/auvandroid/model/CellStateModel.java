/*
 * Plain mutable holder for the state of one cell, read and written column by column by
 * GreenDaoHelper. GreenDaoHelper compares the integer flags with 0 and 1: a cell is free when
 * isUse and lockOpen are both 0, and in use when isUse is 1.
 */
package com.landeren.auvandroid.model;

/**
 * 格口状态：本地数据库的一行（GreenDaoHelper），也是云端 cellList 里的一项。
 * selected 只用于界面选择，不存数据库。
 */
public class CellStateModel extends BaseModel {
    /**
     * Boxed so it can be null; inserting a null id lets SQLite assign the INTEGER PRIMARY KEY, and
     * updateCellState matches rows by this value.
     */
    private Long id;
    /**
     * This field has no setter, so in the shown code only the constructor sets it;
     * GreenDaoHelper's partial updates select rows by it.
     */
    private int cellNo;
    private int boardId;
    private String cellAlias;
    private int isBig;
    private int isWarm;
    private int isUse;
    private String code;
    /**
     * GreenDaoHelper.initCellStateModel sets code, orderNumber and user to null together when it
     * resets the cell.
     */
    private String orderNumber;
    private String user;
    private int lightOpen;
    private int heatingOpen;
    private int disinfectOpen;
    private int lockOpen;
    /**
     * saveUserInfo and clearUserInfo write and clear userName, userCardId and userId as a group,
     * separately from the order fields.
     */
    private String userName;
    private String userCardId;
    private String userId;
    /**
     * This field is not a parameter of either constructor and is not written by
     * GreenDaoHelper.values, so each object read from the database starts unselected.
     */
    private boolean selected;

    /**
     * The parameters follow the table's column order, which GreenDaoHelper.cells relies on to map
     * cursor indexes 0 to 16 onto them.
     */
    public CellStateModel(Long id, int cellNo, int boardId, String cellAlias, int isBig, int isWarm, int isUse,
                          String code, String orderNumber, String user, int lightOpen, int heatingOpen,
                          int disinfectOpen, int lockOpen, String userName, String userCardId, String userId) {
        this.id = id;
        this.cellNo = cellNo;
        this.boardId = boardId;
        this.cellAlias = cellAlias;
        this.isBig = isBig;
        this.isWarm = isWarm;
        this.isUse = isUse;
        this.code = code;
        this.orderNumber = orderNumber;
        this.user = user;
        this.lightOpen = lightOpen;
        this.heatingOpen = heatingOpen;
        this.disinfectOpen = disinfectOpen;
        this.lockOpen = lockOpen;
        this.userName = userName;
        this.userCardId = userCardId;
        this.userId = userId;
    }

    public CellStateModel() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getCellNo() {
        return cellNo;
    }

    public int getBoardId() {
        return boardId;
    }

    public void setBoardId(int boardId) {
        this.boardId = boardId;
    }

    public String getCellAlias() {
        return cellAlias;
    }

    public int getIsBig() {
        return isBig;
    }

    public int getIsWarm() {
        return isWarm;
    }

    public int getIsUse() {
        return isUse;
    }

    public void setIsUse(int isUse) {
        this.isUse = isUse;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public int getLightOpen() {
        return lightOpen;
    }

    public void setLightOpen(int lightOpen) {
        this.lightOpen = lightOpen;
    }

    public int getHeatingOpen() {
        return heatingOpen;
    }

    public void setHeatingOpen(int heatingOpen) {
        this.heatingOpen = heatingOpen;
    }

    public int getDisinfectOpen() {
        return disinfectOpen;
    }

    public void setDisinfectOpen(int disinfectOpen) {
        this.disinfectOpen = disinfectOpen;
    }

    public int getLockOpen() {
        return lockOpen;
    }

    public void setLockOpen(int lockOpen) {
        this.lockOpen = lockOpen;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserCardId() {
        return userCardId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
