/*
 * Serializable holder for device start-up data: two URL strings, a DeviceInfoModel kept in the
 * field CIA, a list of AuvBoardInfo entries in struct, and a customer phone string. It extends
 * BaseModel, and its AuvBoardInfo elements are also Serializable, so the whole graph can be
 * serialized together.
 */
package com.landeren.auvandroid.model;

import java.util.List;

public class DeviceInitModel extends BaseModel {

    private String saveCodeUrl;
    private String takeCodeUrl;
    /**
     * The field name is upper-case, and the accessors getCIA and setCIA follow it exactly as
     * written.
     */
    private DeviceInfoModel CIA;
    private List<AuvBoardInfo> struct;
    private String customerPhone;

    public List<AuvBoardInfo> getStruct() {
        return struct;
    }

    public void setStruct(List<AuvBoardInfo> struct) {
        this.struct = struct;
    }

    public String getSaveCodeUrl() {
        return saveCodeUrl;
    }

    public void setSaveCodeUrl(String saveCodeUrl) {
        this.saveCodeUrl = saveCodeUrl;
    }

    public String getTakeCodeUrl() {
        return takeCodeUrl;
    }

    public void setTakeCodeUrl(String takeCodeUrl) {
        this.takeCodeUrl = takeCodeUrl;
    }

    public DeviceInfoModel getCIA() {
        return CIA;
    }

    public void setCIA(DeviceInfoModel CIA) {
        this.CIA = CIA;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

}
