/*
 * Owns one serial port connection. openSerialPort opens the device and takes its streams, creates
 * a Handler on the calling thread's Looper, and starts a ReadThread that posts each block it reads
 * to that Handler. reportReceivedData runs on the Handler's thread, collects the bytes and passes
 * them to onDataReceiveListener once per sent command. sendSerialPort writes a frame and resets
 * that collection state so the next reply gets reported. closeSerialPort stops the reader by flag
 * and interrupt, drops the Handler and closes the streams and the port; the listener must be set
 * before data arrives, and openSerialPort must run on a thread with a Looper.
 */
package com.ralnovo.hardware.SiEnHardware;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import android_serialport_api.SerialPort;
import android_serialport_api.SerialPortFinder;

import com.ralnovo.utils.AUVLogUtil;
import com.ralnovo.utils.DataUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SiEnSerialPortUtils {

    private static final String TAG = SiEnSerialPortUtils.class.getSimpleName();

    /**
     * Holds the last frame sent, decoded into a String with the platform default charset.
     */
    public String lastSentData;
    public boolean serialPortStatus = false; // 打开串口标志位
    /**
     * ReadThread checks this on every loop; openSerialPort clears it before starting a reader, and
     * closeSerialPort sets it.
     */
    public boolean threadStatus; // 线程停止标志，为true时读取线程退出循环
    public SerialPort serialPort = null; // 串口工具
    public InputStream inputStream = null; // 串口输入流
    public OutputStream outputStream = null; // 串口输出流

    /**
     * volatile so readers see replacements made on other threads. A ReadThread exits once this no
     * longer refers to it, which is how reopening retires the old reader.
     */
    private volatile ReadThread readThread; // 当前的读取串口线程
    private long sendTime; // 发送指令的时间

    /**
     * Bytes collected for the current command; sendSerialPort swaps in a fresh 2048-byte array and
     * resets realSize.
     */
    byte[] realReceivedData = new byte[2048]; // 接收数据缓冲区
    private int realSize = 0; // 有效串口数据长度

    /**
     * Set once the listener has been called for the current command, so later chunks are not
     * reported until the next send.
     */
    private boolean isReceived; // 指令是否已经收到

    public OnDataReceiveListener onDataReceiveListener = null;

    /**
     * 获取设备所有串口列表
     *
     * @return
     */
    public static String[] getAllDevices() {
        // Example: a finder entry ttyS1 is returned as /dev/ttyS1.
        SerialPortFinder serialPortFinder = new SerialPortFinder();
        String[] devices = serialPortFinder.getAllDevices();
        for (int i = 0; i < devices.length; i++) {
            devices[i] = "/dev/" + devices[i];
            AUVLogUtil.d(TAG, "No." + (i + 1) + " = " + devices[i]);
        }

        return devices;
    }

    /**
     * 向上层抛出数据协议解析等工作；openSerialPort 建立，closeSerialPort 置空
     */
    private Handler readHandler;

    /**
     * 打开串口接口
     *
     * @param device   串口路径
     * @param baudRate 串口波特率
     */
    public SerialPort openSerialPort(String device, int baudRate) {

        try {
            // Only the port is closed here; the old reader keeps running until it sees readThread
            // replaced below.
            if (serialPortStatus && serialPort != null) {
                // 已有打开的串口则先关闭
                serialPort.close();
                Log.e(TAG, "openSerialPort: serialPortStatus = true,关闭串口，重新创建");
            }
            File file = new File(device);
            serialPort = new SerialPort(file, baudRate, 0);
            serialPortStatus = true;

            // 获取打开的串口中的输入输出流，以便于串口数据的收发
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();

            // 首次打开及关闭后重新打开时建立Handler，并在读取线程启动前清除停止标志
            if (readHandler == null) {
                // The no-argument Handler constructor binds to the current thread's Looper, so
                // reportReceivedData runs on the thread that opened the port.
                readHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        reportReceivedData(msg);
                    }
                };
            }
            // Must be cleared after an earlier close set it; otherwise the new reader's loop would
            // never run.
            threadStatus = false;

            // 开启线程读取串口数据
            readThread = new ReadThread();
            readThread.start();

        } catch (IOException e) {
            // 打开串口异常
            AUVLogUtil.e(TAG, "openSerialPort: 打开串口异常" + e.toString());
            // On failure, the field's current value is returned, which may be the earlier port or
            // null.
            return serialPort;
        }

        AUVLogUtil.d(TAG, "openSerialPort: 打开串口:" + device + ", 波特率：" + baudRate);
        // 返回串口类，方便外部使用
        return serialPort;
    }

    /**
     * 关闭串口接口
     */
    public void closeSerialPort() {

        try {
            sendTime = 0; // 发送时间置为零
            isReceived = false;

            // 结束线程
            threadStatus = true; // 线程状态
            // These flags go down first, so the reader leaves its loop at its next check.
            serialPortStatus = false;

            // 关闭Handler
            if (readHandler != null) {
                // Pending messages are dropped and the field is cleared, so the reader's null
                // check stops posting and no listener call follows the close.
                readHandler.removeCallbacksAndMessages(null);
                readHandler = null;
            }

            // 关闭输入输出流
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }

            // 关闭读取串口数据线程
            if (readThread != null) {
                // The field is cleared before interrupting, so the reader's identity check fails
                // as well as its flag check.
                Thread tmpThread = readThread; // 缓存Thread
                readThread = null;  // 置空全局变量
                tmpThread.interrupt();
            }

            // 关闭串口
            if (serialPort != null) {
                serialPort.close();
                serialPort = null;
            }

            AUVLogUtil.d(TAG, "closeSerialPort: readThread = :" + readThread);

        } catch (IOException e) {

            // 关闭串口异常
            AUVLogUtil.e(TAG, "closeSerialPort: 关闭串口异常" + e.toString());
            return;
        }

        AUVLogUtil.d(TAG, "closeSerialPort: 关闭串口成功");
    }

    /**
     * 发送串口数据
     *
     * @param sendData 待发送的数据
     */
    public void sendSerialPort(byte[] sendData) {
        try {
            lastSentData = new String(sendData);
            if (sendData.length > 0 && outputStream != null) {
                // 发送串口数据操作
                sendTime = System.currentTimeMillis();
                Log.i(TAG, "sendSerialPort: \r\n AUV控制板流程 - 3.发送指令：" + DataUtils.ByteArrToPrintHex(sendData) + ",sendTime = " + sendTime);

                // Clearing the collected bytes and isReceived before the write makes the reply to
                // this frame start a fresh report rather than being ignored or added to the
                // previous one.
                realSize = 0;
                realReceivedData = new byte[2048];
                isReceived = false;

                outputStream.write(sendData);
                outputStream.flush();
            } else {
                // 串口数据发送失败
                Log.e(TAG, "sendSerialPort: \r\n AUV控制板流程 - 3.发送指令：串口数据发送失败 = sendData.length = " + sendData.length + ",outputStream = " + outputStream);
            }
        } catch (IOException e) {
            // 串口数据发送失败
            Log.e(TAG, "sendSerialPort: \r\n AUV控制板流程 - 3.发送指令：串口数据发送失败 = " + e.toString());
        }
    }

    /**
     * 读取串口数据线程
     */
    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();

            Thread currentThread = Thread.currentThread();
            // closeSerialPort() may clear the field at any time, so the stream is kept here; a
            // closed stream throws IOException, which is caught below.
            InputStream stream = inputStream;
            while (!threadStatus) {

                if (readThread != currentThread) {
                    // 别的线程当前获得了读取权限，退出该线程
                    break;
                }

                // 读取操作
                byte[] buffer = new byte[2048];
                try {
                    // 读取数据
                    int size = stream.read(buffer);
                    // Read once into a local so that a concurrent closeSerialPort cannot null it
                    // between the check and sendMessage.
                    Handler handler = readHandler;
                    if (size > 0 && handler != null) {
                        Message msg = new Message();
                        msg.obj = buffer;
                        msg.arg1 = size;
                        msg.what = 0;
                        handler.sendMessage(msg);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i(TAG, "onDataReceive: \r\n AUV控制板流程 - 4.接收数据读取异常：" + e.getMessage());
                }
            }

            // Sets the interrupt flag again and logs when closeSerialPort interrupted this reader.
            if (Thread.currentThread().isInterrupted()) {
                Thread.currentThread().interrupt();
                Log.i(TAG, "onDataReceive: \r\n AUV控制板流程 - 4.前一个线程为终止：" + Thread.currentThread());
            }
        }
    }

    /**
     * 设置收到数据时的监听类
     *
     * @param listener
     */
    public void setOnDataReceiveListener(OnDataReceiveListener listener) {
        this.onDataReceiveListener = listener;
    }

    /**
     * 收到串口数据的回调接口
     */
    public interface OnDataReceiveListener {
        /**
         * Called on the Handler's thread; only the first size bytes of buffer are valid.
         */
        void onDataReceive(byte[] buffer, int size);
    }


    private void reportReceivedData(Message msg) {
        if (msg != null) {
            switch (msg.what) {
                case 0:
                    long receiveTime = System.currentTimeMillis();
                    byte[] buffer = (byte[]) msg.obj;
                    int size = msg.arg1;

                    System.arraycopy(buffer, 0, realReceivedData, 0, size);
                    realSize += size;

                    Log.i(TAG, "onDataReceive: \r\n AUV控制板流程 - 4.接收到数据：" + DataUtils.ByteArrToPrintHex(buffer).substring(0, 100));
                    Log.i(TAG, "onDataReceive: \r\n AUV控制板流程 - 4-1.接收到的时间：receiveTime =" + receiveTime + ",sendTime=" + sendTime);
                    Log.i(TAG, "onDataReceive: \r\n AUV控制板流程 - 4-2.用时：" + (receiveTime - sendTime) + "毫秒");

                    // Once this command's data has been reported, further chunks are ignored until
                    // sendSerialPort clears isReceived.
                    if (isReceived || realSize == 0) {
                        return;
                    }

                    if (readHandler != null) {
                        // The listener receives the shared collection buffer and the collected
                        // length; realSize is reset only after it returns.
                        onDataReceiveListener.onDataReceive(realReceivedData, realSize);
                        realSize = 0;

                        isReceived = true;
                    }
                    break;
            }
        }
    }

    public void setNeedReportWhenReceivedMaxLength(boolean needReport) {
    }

}
