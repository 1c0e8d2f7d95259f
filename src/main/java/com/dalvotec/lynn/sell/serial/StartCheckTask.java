package com.dalvotec.lynn.sell.serial;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs once, 6 s after initSerial: the first report of the machine to the vending platform, then
 * ends its own timer thread.
 */
final class StartCheckTask extends TimerTask {

    private final SerialOperation operation;
    private final Timer timer;

    StartCheckTask(SerialOperation operation, Timer timer) {
        this.operation = operation;
        this.timer = timer;
    }

    @Override
    public void run() {
        operation.onReportRequest();
        timer.cancel();
    }
}
