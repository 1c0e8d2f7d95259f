/*
 * Logs retry progress and timeout under the operation's log tag and acts on neither.
 */
package com.dalvotec.lynn.sell.serial;

import com.dalvotec.lynn.sell.device.DeviceManager;
import com.dalvotec.lynn.sell.util.FileLogger;

/** 断网重试（重启 4G 后等待）的进度与超时，记日志。 */
final class ReportFailHandler implements DeviceManager.RetryListener {
    private final SerialOperation operation;

    ReportFailHandler(SerialOperation operation) {
        this.operation = operation;
    }

    @Override
    public void onTimeout() {
        FileLogger.logIfEnabled(operation.logTag, "network retry timeout");
    }

    @Override
    public void onRetry(int retryNum) {
        // RetryTask calls onRetry on each tick before the last, so with delay 60 this logs 1
        // through 59.
        FileLogger.logIfEnabled(operation.logTag, "network retry " + retryNum);
    }
}
