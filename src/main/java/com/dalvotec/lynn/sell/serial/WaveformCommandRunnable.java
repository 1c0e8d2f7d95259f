package com.dalvotec.lynn.sell.serial;

/**
 * Writes one waveform value (0 close, 100 restart 4G, 125 restart Android, 250 update system,
 * 500 normal) to the watchdog device off the caller's thread.
 */
final class WaveformCommandRunnable implements Runnable {

    private final SerialOperation operation;
    private final int value;

    WaveformCommandRunnable(SerialOperation operation, int value) {
        this.operation = operation;
        this.value = value;
    }

    @Override
    public void run() {
        SerialOperation.feedWatchdog(operation, value);
    }
}
