package com.dalvotec.lynn.sell.listener;

/**
 * 网络状态监听 (只被保存，SDK 内没有回调)
 */
public interface NetworkStatusListener {
}
