/*
 * Byte values used in serial frames: command codes, read and write function codes, on/off states,
 * door states, and door control values with a V5 suffix.
 */
package com.ralnovo.standard.hardware.constant;

public class SerialPortConstantV3 {

    public static final byte CHECK_HARDWARE_COMMAND = (byte) 0x00;

    public static final byte CONTROL_LIGHT_COMMAND = (byte) 0x01;

    public static final byte CONTROL_DISINFECT_LIGHT_COMMAND = (byte) 0x02;

    public static final byte CONTROL_BACKGROUND_LIGHT_COMMAND = (byte) 0x03;

    public static final byte CONTROL_HEATING_COMMAND = (byte) 0x04;

    public static final byte CONTROL_DOOR_COMMAND = (byte) 0x05;

    /**
     * Same value (0x03) as CONTROL_BACKGROUND_LIGHT_COMMAND, so a single switch cannot have case
     * labels for both.
     */
    public static final byte READ_COMMAND = (byte) 0x03;

    public static final byte WRITE_COMMAND = (byte) 0x06;

    public static final byte COMMAND_STATUS_ON = (byte) 0x01;

    public static final byte COMMAND_STATUS_OFF = (byte) 0x00;

    public static final byte COMMAND_STATUS_TURN_OVER = (byte) 0x02;

    /**
     * Door states use the opposite mapping to the command states: 0x00 is DOOR_STATUS_ON here but
     * COMMAND_STATUS_OFF above, and 0x01 is reversed the same way.
     */
    public static final byte DOOR_STATUS_ON = (byte) 0x00;

    public static final byte DOOR_STATUS_OFF = (byte) 0x01;

    public static final byte READ_DOOR_COMMAND = (byte) 0x01;

    public static final byte READ_GOODS_COMMAND = (byte) 0x02;

    public static final byte CONTROL_DOOR_COMMAND_V5 = (byte) 0x05;
    public static final byte CONTROL_DOOR_COMMAND_V5_STOP = (byte) 0x00;
    public static final byte CONTROL_DOOR_COMMAND_V5_OPEN = (byte) 0x01;
    public static final byte CONTROL_DOOR_COMMAND_V5_CLOSE = (byte) 0x02;

    /**
     * Computed as 0x02 + 1 = 0x03 at compile time, so it follows READ_GOODS_COMMAND if that value
     * changes.
     */
    public static final byte READ_GOODS_COMMAND_V5 = READ_GOODS_COMMAND + 1;
}
