/*
 * Serializable record for one scheduled task: a Long id plus five strings for the task type, start
 * time, stop time, date and manage value. The six-argument constructor sets every field in one
 * call. The empty constructor leaves all of them null. Times and the date are strings, so their
 * format is whatever the caller supplies.
 */
package com.landeren.auvandroid.model;

public class TimeTaskModel extends BaseModel {
    private Long id;
    private String taskType;
    private String taskStartTime;
    private String taskStopTime;
    private String taskDate;
    private String taskManage;

    /**
     * All five String parameters share one type, so swapping start and stop time compiles
     * silently. Keep the argument order as declared: id, type, start, stop, date, manage.
     */
    public TimeTaskModel(Long id, String taskType, String taskStartTime, String taskStopTime, String taskDate, String taskManage) {
        this.id = id;
        this.taskType = taskType;
        this.taskStartTime = taskStartTime;
        this.taskStopTime = taskStopTime;
        this.taskDate = taskDate;
        this.taskManage = taskManage;
    }

    public TimeTaskModel() {
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getTaskStartTime() {
        return taskStartTime;
    }

    public void setTaskStartTime(String taskStartTime) {
        this.taskStartTime = taskStartTime;
    }

    public String getTaskStopTime() {
        return taskStopTime;
    }

    public void setTaskStopTime(String taskStopTime) {
        this.taskStopTime = taskStopTime;
    }

    public String getTaskDate() {
        return taskDate;
    }

    public void setTaskDate(String taskDate) {
        this.taskDate = taskDate;
    }

    public String getTaskManage() {
        return taskManage;
    }

    public void setTaskManage(String taskManage) {
        this.taskManage = taskManage;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
