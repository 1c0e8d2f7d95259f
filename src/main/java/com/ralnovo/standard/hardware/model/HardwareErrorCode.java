/*
 * Error type passed up from the hardware layer; it only adds constructors mirroring ErrorCode's.
 */
package com.ralnovo.standard.hardware.model;

/**
 * 硬件层报给上层的错误
 */
public class HardwareErrorCode extends ErrorCode {

    public HardwareErrorCode() {
    }

    public HardwareErrorCode(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}
