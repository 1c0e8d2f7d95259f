/*
 * Counts outage seconds in manager.noCommCount and hands off to broken-network handling once.
 */
package com.dalvotec.lynn.sell.device;

import java.util.TimerTask;

/** 断网后每秒计一次，断网达到 noCommRebootSec 秒（0 为不检查）时按断网处理（重启 4G）。 */
final class NoCommTask extends TimerTask {
    private final DeviceManager manager;

    NoCommTask(DeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // With a limit of 0 the count never moves; from 0 with limit 30, the 30th run fires and
        // stops the timer.
        if (manager.noCommRebootSec > 0 && ++manager.noCommCount >= manager.noCommRebootSec) {
            manager.cancelNoCommTimer();
            manager.onNetworkBroken();
        }
    }
}
