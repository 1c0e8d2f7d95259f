/*
 * Byte codes for a command set where each action has its own code, so opening and closing a light
 * or heater use two separate values from 0x00 to 0x0A.
 */
package com.ralnovo.standard.hardware.constant;

public class SerialPortConstantV6 {

    /**
     * 0x00 reads doors here, while in SerialPortConstantV3 the same byte is
     * CHECK_HARDWARE_COMMAND.
     */
    public static final byte READ_DOOR_COMMAND = (byte) 0x00;

    public static final byte OPEN_LIGHT_COMMAND = (byte) 0x01;

    public static final byte OPEN_DISINFECT_LIGHT_COMMAND = (byte) 0x02;

    public static final byte OPEN_INDICATOR_LIGHT_COMMAND = (byte) 0x03;

    public static final byte CLOSE_INDICATOR_LIGHT_COMMAND = (byte) 0x04;

    public static final byte OPEN_DOOR_COMMAND = (byte) 0x05;

    public static final byte CLOSE_LIGHT_COMMAND = (byte) 0x06;

    public static final byte CLOSE_DISINFECT_LIGHT_COMMAND = (byte) 0x07;

    public static final byte OPEN_HEATING_COMMAND = (byte) 0x08;

    public static final byte CLOSE_HEATING_COMMAND = (byte) 0x09;

    public static final byte CHANGE_BOARD_COUNT_COMMAND = (byte) 0x0A;

}
