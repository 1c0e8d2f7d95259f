/*
 * Contract shared by the serial-port services: each command method sends or queues a frame and
 * returns the request record, which callers can match against later listener callbacks.
 */
package com.ralnovo.standard.hardware.service;

import com.ralnovo.standard.hardware.model.SerialPortRequestData;

import java.util.List;

public interface SerialPortService {
    void checkHardware();

    // 控制开关门
    SerialPortRequestData controlFrontDoor(int boardNo, int cellNo, boolean isOpen, String messageId);

    // 读取锁状态
    SerialPortRequestData readDoorStatus(int boardNo, int cellNo);

    // 灯光
    SerialPortRequestData controlLight(int boardNo, int cellNo, boolean isOpen);

    // 消毒灯
    SerialPortRequestData controlDisinfectLight(int boardNo, int cellNo, boolean isOpen);

    // 指示灯
    SerialPortRequestData controlIndicator(int boardNo, int cellNo, boolean isOpen);

    // 加热
    SerialPortRequestData controlHeating(int boardNo, int cellNo, boolean isOpen);

    // 读取全部锁状态
    SerialPortRequestData readAllDoorStatus(int boardNo, int cellNo,int count);

    // 解析返回数据
    void parseReceivedData(SerialPortRequestData serialPortRequestData);

    void stop();

    /**
     * True when the board answered a probe, though implementations may answer differently.
     */
    boolean checkBoardExist(int boardNo);

    void clearTimeOutQueue();

    /**
     * Boards that answered probes, as the live list.
     */
    List<Integer> getBoardNumberList();
}
