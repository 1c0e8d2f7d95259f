/*
 * Serializable holder for one package entry with six string fields: a type, total, used and
 * allowance values, and enable and failure times. Because counts and times are all strings, the
 * class does no arithmetic or date parsing. Nothing here ties used or allowance to total, so any
 * such check has to happen where the values are read.
 */
package com.landeren.auvandroid.model;

public class PackageMsgModel extends BaseModel {
    private String ptype;
    private String total;
    private String used;
    private String allowance;
    /**
     * Stored as given; this class fixes no date format, and the same holds for failureTime.
     */
    private String enableTime;
    private String failureTime;

    public String getPtype() {
        return ptype;
    }

    public void setPtype(String ptype) {
        this.ptype = ptype;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getUsed() {
        return used;
    }

    public void setUsed(String used) {
        this.used = used;
    }

    public String getAllowance() {
        return allowance;
    }

    public void setAllowance(String allowance) {
        this.allowance = allowance;
    }

    public String getEnableTime() {
        return enableTime;
    }

    public void setEnableTime(String enableTime) {
        this.enableTime = enableTime;
    }

    public String getFailureTime() {
        return failureTime;
    }

    public void setFailureTime(String failureTime) {
        this.failureTime = failureTime;
    }
}
