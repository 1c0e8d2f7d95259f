/*
 * Names the cabinet hardware actions a serial-port command can target, from door and lights to
 * goods dispensing.
 */
package com.ralnovo.annotation;

public enum SerialPortCommand {
    
    /**柜门控制*/
    COMMAND_CONTROL_DOOR,
    /**主灯控制*/
    COMMAND_CONTROL_LIGHT,
    /**消毒灯控制*/
    COMMAND_CONTROL_DISINFECT_LIGHT,
    /**指示灯控制*/
    COMMAND_CONTROL_INDICATOR_LIGHT,
    /**加热装置控制*/
    COMMAND_CONTROL_HEATING,
    /**货道出货*/
    COMMAND_CONTROL_GOODS_EXITS;
}
