/*
 * Plain result holder for creating an order: two string identifiers and three integer fields,
 * code, duplication and tel. Each integer starts at 0, so a field that is never set reads as 0.
 * Unlike the model classes that extend BaseModel, it is not Serializable.
 */
package com.landeren.auvandroid.model;

public class CreateOrderResultModel {

    private String orderId;
    private String cellNo;
    private int code = 0;
    private int duplication = 0;
    private int tel=0;
    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getCellNo() {
        return cellNo;
    }

    public void setCellNo(String cellNo) {
        this.cellNo = cellNo;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getDuplication() {
        return duplication;
    }

    public void setDuplication(int duplication) {
        this.duplication = duplication;
    }

    public int getTel() {
        return tel;
    }

    public void setTel(int tel) {
        this.tel = tel;
    }
}
