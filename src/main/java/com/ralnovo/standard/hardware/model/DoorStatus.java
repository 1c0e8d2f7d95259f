/*
 * Door states of one cell; V6 door reads only produce OPENED or CLOSED.
 */
package com.ralnovo.standard.hardware.model;

/**
 * 格子门状态
 */
public enum DoorStatus {
    DOOR_STATUS_OPENED,
    DOOR_STATUS_CLOSED,
    DOOR_STATUS_EXECUTING
}
