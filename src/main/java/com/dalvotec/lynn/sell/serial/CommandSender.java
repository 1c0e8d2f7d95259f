package com.dalvotec.lynn.sell.serial;

import com.dalvotec.lynn.sell.config.RuntimeState;
import com.dalvotec.lynn.sell.util.ChecksumUtil;
import com.dalvotec.lynn.sell.util.FileLogger;
import com.dalvotec.lynn.sell.util.NetUtil;
import com.dalvotec.lynn.sell.util.PrefsUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Writer side of the serial port: the 16-byte frames SerialOperation queues go out one by one on
 * a worker thread, each reported through onSendBuffer once written.
 *
 * Status query (inquireStatus): the board protocol gives no frame for it, so it is defined here in
 * the layout of the command frames: command 0xB0, the cabinet (0-based), parameters 0, one frame
 * for each cabinet (RuntimeState.getCabinetNum(), set from the board count). Cabinet 0:
 *   AA 55 B0 00 00 00 00 00 00 00 00 00 00 B0 C3 3C
 * The board (and the simulator) answers with that cabinet's 25-byte status frames, one per group
 * of 8 cells: 0xB0 (byte 21 = MCU version) or 0xB1 (byte 21 = communication status, 0 = ok).
 *
 * The static counters are the machine statistics kept in prefs (SerialStats reads them under the
 * names DeviceManager uses). The worker thread adds one minute of work time, and of time with or
 * without network, every minute, and asks for a report to the vending platform every hour.
 */
final class CommandSender implements Runnable {

    private static final String TAG = CommandSender.class.getName();
    // 每 60 分钟上报一次设备信息 (间隔自定)
    private static final int REPORT_MINUTES = 60;

    static int workTime;
    static int internetTime;
    static int outInternetTime;
    static int brokenNetTimes;
    static int reset4GTimes;
    static int startTimes;
    static int conn2GTimes;

    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    private final OutputStream outputStream;
    private final SerialCommandListener listener;
    private final Thread thread;
    private volatile boolean running = true;

    CommandSender(OutputStream outputStream, SerialCommandListener listener) {
        this.outputStream = outputStream;
        this.listener = listener;
        thread = new Thread(this, "CommandSender");
        thread.start();
    }

    void enqueue(byte[] frame) {
        queue.offer(frame);
    }

    void inquireStatus() {
        for (int cabinet = 0; cabinet < RuntimeState.getCabinetNum(); cabinet++) {
            byte[] frame = new byte[]{(byte) 0xAA, 0x55, (byte) 0xB0, (byte) cabinet, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    (byte) 0xC3, 0x3C};
            frame[13] = ChecksumUtil.checksum(frame);
            enqueue(frame);
        }
    }

    /**
     * Frames queued before the call (closeSerial queues its setConnCheckTime(0) frame first) are
     * still written; waits up to 500 ms for that before the caller closes the port.
     */
    void stopSending() {
        running = false;
        try {
            thread.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        long nextMinute = System.currentTimeMillis() + 60000L;
        while (running || !queue.isEmpty()) {
            try {
                byte[] frame = queue.poll(100, TimeUnit.MILLISECONDS);
                if (frame != null) {
                    outputStream.write(frame);
                    outputStream.flush();
                    listener.onSendBuffer(frame);
                }
            } catch (IOException e) {
                FileLogger.logInfo(TAG, "write failed: " + e);
            } catch (InterruptedException e) {
                return;
            }
            if (System.currentTimeMillis() >= nextMinute) {
                nextMinute += 60000L;
                countMinute();
            }
        }
    }

    private void countMinute() {
        PrefsUtil.putInt("machine_status_work_time", ++workTime);
        if (NetUtil.isNetworkAvailable(SerialOperation.getAppContext())) {
            PrefsUtil.putInt("machine_status_internet", ++internetTime);
        } else {
            PrefsUtil.putInt("machine_status_out_internet", ++outInternetTime);
        }
        if (workTime % REPORT_MINUTES == 0) {
            listener.onReportRequest();
        }
    }

    static int getWorkTime() {
        return workTime;
    }

    static void setWorkTime(int value) {
        workTime = value;
    }

    static int getInternetTime() {
        return internetTime;
    }

    static void setInternetTime(int value) {
        internetTime = value;
    }

    static int getOutInternetTime() {
        return outInternetTime;
    }

    static void setOutInternetTime(int value) {
        outInternetTime = value;
    }

    static int getBrokenNetTimes() {
        return brokenNetTimes;
    }

    static void setBrokenNetTimes(int value) {
        brokenNetTimes = value;
    }

    static int getReset4GTimes() {
        return reset4GTimes;
    }

    static void setReset4GTimes(int value) {
        reset4GTimes = value;
    }

    static int getStartTimes() {
        return startTimes;
    }

    static void setStartTimes(int value) {
        startTimes = value;
    }

    static void setConn2GTimes(int value) {
        conn2GTimes = value;
    }

    interface SerialCommandListener {
        void onSendBuffer(byte[] buffer);

        // 请求向售货平台上报设备信息
        void onReportRequest();
    }
}
