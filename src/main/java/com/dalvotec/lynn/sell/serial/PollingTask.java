package com.dalvotec.lynn.sell.serial;

import com.dalvotec.lynn.sell.config.RuntimeState;
import com.dalvotec.lynn.sell.control.VendingControl;

import java.util.TimerTask;

/**
 * Runs every 500 ms: sends the status query (while serial polling is enabled, setSerialEnable) and
 * times out the action in progress. An open that no status frame confirms within
 * OPEN_TIMEOUT_TICKS ticks (10 s, a plain choice: the board gives no figure) ends as failed, so
 * VendingControl is released and the next queued door can go.
 */
final class PollingTask extends TimerTask {

    static final int OPEN_TIMEOUT_TICKS = 20;

    private final SerialOperation operation;

    PollingTask(SerialOperation operation) {
        this.operation = operation;
    }

    @Override
    public void run() {
        if (RuntimeState.isAutoRefresh() && operation.commandSender != null) {
            operation.commandSender.inquireStatus();
        }
        if (!VendingControl.isActive()) {
            operation.idleTickCount = 0;
        } else if (++operation.idleTickCount >= OPEN_TIMEOUT_TICKS) {
            operation.finishCellOpen(VendingControl.getTargetCabinet(), VendingControl.getTargetCell(), false);
        }
    }
}
