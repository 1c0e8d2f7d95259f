package com.ralnovo.can.hardware.model;

import com.ralnovo.standard.hardware.model.ErrorCode;

/**
 * CAN 板上报的错误：板号(柜号,从0开始)、全局格子号、错误编号、错误信息；与标准板的 ErrorCode 字段相同
 */
public class BaseErrorModel extends ErrorCode {
}
