package com.ralnovo.standard.hardware.model;

/**
 * 已恢复的错误：与出错时相同的板号、格子号、错误编号和错误信息
 */
public class ErrorRecoverModel extends ErrorCode {
}
