/*
 * Counts ticks in the shared manager.retryNum and reports each to the listener; the last tick
 * returns to broken-network handling.
 */
package com.dalvotec.lynn.sell.device;

import java.util.TimerTask;

/**
 * 断网重启 4G 后每秒计一次（retryNum 秒），到 delay 秒时网络仍断则再按断网处理（再次重启 4G）。
 */
final class RetryTask extends TimerTask {
    private final DeviceManager manager;
    private final int delay;

    RetryTask(DeviceManager manager, int delay) {
        this.manager = manager;
        this.delay = delay;
    }

    @Override
    public void run() {
        // From 0 with delay 60, ticks 1 to 59 report progress and tick 60 ends the wait without a
        // listener call.
        if (++manager.retryNum < delay) {
            if (manager.retryListener != null) {
                manager.retryListener.onRetry(manager.retryNum);
            }
            return;
        }
        manager.cancelRetryTimer();
        // NetworkStateListener.onConnected clears netBroken, so a recovered network ends the loop
        // here.
        if (manager.netBroken) {
            manager.onNetworkBroken();
        }
    }
}
