package com.ralnovo.can.hardware.model;

/**
 * 格子灯颜色 (0xB3 帧的 R,G,B: RED 100,0,0; GREEN 0,100,0; BLUE 0,0,100; CYAN 0,100,100; CLOSE 0,0,0)
 */
public enum CellLightColor {
    RED, GREEN, BLUE, CYAN, CLOSE
}
