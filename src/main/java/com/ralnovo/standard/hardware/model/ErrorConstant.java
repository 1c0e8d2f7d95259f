/*
 * Defines the app's error codes, each as an int and a shared ErrorCode that carries a Chinese user
 * message, and maps raw codes to those objects. Negative codes and 0 are local states, 4, 500 and
 * 11004 to 11010 cover order and server outcomes, and 1000 to 1006 describe the serial link.
 * convertErrorCode is the one mapping entry point: it returns the shared constant for a matched
 * code and otherwise falls back to the unknown error, keeping the caller's message when one is
 * given.
 */
package com.ralnovo.standard.hardware.model;

/**
 * 错误码信息
 */
public class ErrorConstant {
    //未知错误
    public static final int ERROR_UNKNOWN_CODE = -1;
    /**
     * The fallback that convertErrorCode returns for an unmatched code when no message is
     * supplied.
     */
    public static final ErrorCode ERROR_UNKNOWN = new ErrorCode(ERROR_UNKNOWN_CODE, "未知错误，请联系管理员");

    //请求成功
    public static final int ERROR_SUCCESS_CODE = 0;
    /**
     * Code 0 maps here, so a caller can test a converted result's code against ERROR_SUCCESS_CODE
     * to detect success.
     */
    public static final ErrorCode ERROR_SUCCESS = new ErrorCode(ERROR_SUCCESS_CODE, "请求成功");

    //系统繁忙
    public static final int ERROR_SYSTEM_BUSY_CODE = -2;
    public static final ErrorCode ERROR_SYSTEM_BUSY = new ErrorCode(ERROR_SYSTEM_BUSY_CODE, "系统繁忙");

    //设备故障或初始化失败
    public static final int ERROR_DEVICE_INIT_CODE = -3;
    public static final ErrorCode ERROR_DEVICE_INIT = new ErrorCode(ERROR_DEVICE_INIT_CODE, "设备故障或初始化失败");

    //锁未打开
    public static final int ERROR_LOCK_OPEN_CODE = -4;
    public static final ErrorCode ERROR_LOCK_OPEN = new ErrorCode(ERROR_LOCK_OPEN_CODE, "锁未打开");

    //订单号有误，需要重新输入
    public static final int ERROR_ORDER_NUMBER_CODE = 4;
    public static final ErrorCode ERROR_ORDER_NUMBER = new ErrorCode(ERROR_ORDER_NUMBER_CODE, "订单号有误，请重新输入");

    //服务器发生错误
    public static final int ERROR_SERVER_ERROR_CODE = 500;
    public static final ErrorCode ERROR_SERVER_ERROR = new ErrorCode(ERROR_SERVER_ERROR_CODE, "服务器错误，请稍候再试");

    //餐柜已放满
    public static final int ERROR_CELL_FULL_CODE = 11004;
    public static final ErrorCode ERROR_CELL_FULL = new ErrorCode(ERROR_CELL_FULL_CODE, "餐柜已放满");

    //请勿重复扫码
    public static final int ERROR_REPEAT_PUT_CODE_CODE = 11005;
    public static final ErrorCode ERROR_REPEAT_PUT_CODE = new ErrorCode(ERROR_REPEAT_PUT_CODE_CODE, "请勿重复扫码");

    //取餐码错误，请重新输入
    public static final int ERROR_TAKE_CODE_CODE = 11008;
    public static final ErrorCode ERROR_TAKE_CODE = new ErrorCode(ERROR_TAKE_CODE_CODE, "取餐码错误，请重新输入");

    //此单非本楼层订单
    public static final int ERROR_ORDER_FLOOR_CODE = 11010;
    public static final ErrorCode ERROR_ORDER_FLOOR = new ErrorCode(ERROR_ORDER_FLOOR_CODE, "此单非本楼层订单");

    //串口通讯 ERROR CODE
    //数据链状态：锁线松动或锁故障 ERROR CODE
    public static final int ERROR_SERIAL_PORT_BREAK_CODE = 1000;
    /**
     * Codes 1000 to 1006 have no case in convertErrorCode, so passing 1001 returns code -1.
     * ERROR_SERIAL_PORT_TIMEOUT is reached only through -6.
     */
    public static final ErrorCode ERROR_SERIAL_PORT_BREAK = new ErrorCode(ERROR_SERIAL_PORT_BREAK_CODE, "锁线松动或锁故障");

    //数据链状态：数据转接板通讯异常 ERROR CODE
    public static final int ERROR_SERIAL_PORT_TIMEOUT_CODE = 1001;
    public static final ErrorCode ERROR_SERIAL_PORT_TIMEOUT = new ErrorCode(ERROR_SERIAL_PORT_TIMEOUT_CODE, "数据转接板通讯异常");

    //数据链状态：单格控制板通讯异常 ERROR CODE
    public static final int ERROR_SERIAL_PORT_COMM_BREAK_CODE = 1002;
    public static final ErrorCode ERROR_SERIAL_PORT_COMM_BREAK = new ErrorCode(ERROR_SERIAL_PORT_COMM_BREAK_CODE, "单格控制板通讯异常");

    //串口通讯故障 ERROR CODE
    public static final int ERROR_SERIAL_PORT_EXCEPTION_CODE = 1003;
    public static final ErrorCode ERROR_SERIAL_PORT_EXCEPTION = new ErrorCode(ERROR_SERIAL_PORT_EXCEPTION_CODE, "串口通讯故障");

    //数据链状态：数据转接板离线 ERROR CODE
    public static final int ERROR_SERIAL_PORT_INIT_CODE = 1004;
    public static final ErrorCode ERROR_SERIAL_PORT_INIT = new ErrorCode(ERROR_SERIAL_PORT_INIT_CODE, "数据转接板离线");

    //数据链状态：单格控制板离线 ERROR CODE
    public static final int ERROR_SERIAL_PORT_OFFLINE_CODE = 1005;
    public static final ErrorCode ERROR_SERIAL_PORT_OFFLINE = new ErrorCode(ERROR_SERIAL_PORT_OFFLINE_CODE, "单格控制板离线");

    //串口损坏 ERROR CODE
    public static final int ERROR_SERIAL_PORT_DESTROY_CODE = 1006;
    public static final ErrorCode ERROR_SERIAL_PORT_DESTROY = new ErrorCode(ERROR_SERIAL_PORT_DESTROY_CODE, "串口损坏");

    /**
     * 根据返回的错误码, 转换成ErrorCode
     *
     * @param errorCode    错误码
     * @param errorMessage 未知错误码时使用的错误信息
     * @return 对应的ErrorCode
     */
    public static ErrorCode convertErrorCode(int errorCode, String errorMessage) {
        // A matched code returns the shared constant itself, so the result can be compared with,
        // for example, ERROR_SUCCESS by reference as well as by code.
        switch (errorCode) {
            // -6 / -5 为串口层返回的错误码
            case -6:
                // The serial-layer value -6 becomes code 1001, and the raw -6 is not kept in the
                // result.
                return ERROR_SERIAL_PORT_TIMEOUT;
            case -5:
                // The serial-layer value -5 becomes code 1004, the adapter-board-offline error.
                return ERROR_SERIAL_PORT_INIT;
            case ERROR_SUCCESS_CODE:
                return ERROR_SUCCESS;
            case ERROR_SYSTEM_BUSY_CODE:
                return ERROR_SYSTEM_BUSY;
            case ERROR_DEVICE_INIT_CODE:
                return ERROR_DEVICE_INIT;
            case ERROR_LOCK_OPEN_CODE:
                return ERROR_LOCK_OPEN;
            case ERROR_SERVER_ERROR_CODE:
                return ERROR_SERVER_ERROR;

            case ERROR_ORDER_NUMBER_CODE:
                return ERROR_ORDER_NUMBER;
            case ERROR_CELL_FULL_CODE:
                return ERROR_CELL_FULL;
            case ERROR_REPEAT_PUT_CODE_CODE:
                return ERROR_REPEAT_PUT_CODE;
            case ERROR_TAKE_CODE_CODE:
                return ERROR_TAKE_CODE;
            case ERROR_ORDER_FLOOR_CODE:
                return ERROR_ORDER_FLOOR;
            default:
                // A null or empty message falls back to the fixed text. Any other message,
                // including one made only of spaces, is kept because " " does not equal "".
                if (errorMessage != null && !errorMessage.equals("")) {
                    // Builds a new object on each call with code -1. For example, (7, "timeout")
                    // gives (-1, "timeout"), so the caller's original code is lost.
                    return new ErrorCode(ERROR_UNKNOWN_CODE, errorMessage);
                }
                // Returns the shared instance: (7, null) and (7, "") both give ERROR_UNKNOWN.
                return ERROR_UNKNOWN;
        }
    }
}
