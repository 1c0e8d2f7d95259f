/*
 * Thread whose running flag is set by startLoop before start and cleared by stopLoop along with an
 * interrupt; isRunning needs both conditions.
 */
package com.dalvotec.lynn.sell.worker;

/**
 * 工作线程
 */
public final class WorkerThread extends Thread {

    private boolean running = false;

    private boolean isRunning() {
        return running && !this.isInterrupted();
    }

    private void startLoop() {
        running = true;
        this.start();
    }

    private void stopLoop() {
        running = false;
        this.interrupt();
    }
}
