package com.dalvotec.lynn.sell.listener;

/**
 * 刷卡 (0xE4 帧)：type 为柜号，data 为 10 位卡号
 */
public interface OnSwipeListener {
    void onSwipeListener(int type, String data);
}
