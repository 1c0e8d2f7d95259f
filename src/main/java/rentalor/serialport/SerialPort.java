/*
 * Opens a serial device node and hands its file descriptor, wrapped as a pair of Java streams, to
 * a StreamListener. autoOpen picks a device path from the product name and Android version and
 * passes it to openPort. openPort builds a second SerialPort through the private constructor,
 * which runs chmod through su when the node is not readable and writable, then calls the native
 * open. The native close and getTAG come from the _serial_port library, loaded when the class is
 * first used.
 */
package rentalor.serialport;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private String deviceName;
    private String productModel;
    private String platformName;
    private String versionName;

    private FileDescriptor fileDescriptor = null;
    private FileInputStream inputStream = null;
    private FileOutputStream outputStream = null;
    private String portName;
    private StreamListener listener;
    private boolean opened;

    public SerialPort() {
    }

    private SerialPort(File device, int baudRate, int flags) throws SecurityException, IOException {
        /* Check access permission */
        if (!device.canRead() || !device.canWrite()) {
            try {
                Process su = Runtime.getRuntime().exec("/system/xbin/su");
                String cmd = "chmod 777 " + device.getAbsolutePath() + "\n" + "exit\n";
                su.getOutputStream().write(cmd.getBytes());
                // Access counts as granted only if su exits with 0 and the node is then both
                // readable and writable; any failure, including su not being present, ends in
                // SecurityException.
                if ((su.waitFor() != 0) || !device.canRead() || !device.canWrite()) {
                    throw new SecurityException();
                }
            } catch (Exception e) {
                System.out.println("this method error");
                e.printStackTrace();
                throw new SecurityException();
            }
        }

        try {
            // If open or stream creation throws, the error is only printed and the streams stay
            // null, so openPort makes no listener callback.
            fileDescriptor = open(device.getAbsolutePath(), baudRate, 0);
            inputStream = new FileInputStream(fileDescriptor);
            outputStream = new FileOutputStream(fileDescriptor);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private InputStream getInputStream() {
        return inputStream;
    }

    private OutputStream getOutputStream() {
        return outputStream;
    }

    // JNI
    private native static FileDescriptor open(String path, int baudRate, int flags);
    public native void close();

    public native String getTAG();


    static {
        try {
            System.loadLibrary("_serial_port");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An IOException from closing the input stream skips closing the output stream. The fields
     * keep their values, so autoOpen afterwards still sees the streams as set.
     */
    public final void closeStreams() {
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
            }
            if (this.outputStream != null) {
                this.outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void autoOpen(int baudRate, SerialPort.StreamListener listener) {
        this.listener = listener;
        // Opens only when neither stream is set yet, so calling again after a successful open just
        // replaces the listener and does not call it.
        if (this.inputStream == null && this.outputStream == null) {
            // Later checks override earlier ones: for example an rk312 product on Android P ends
            // at /dev/ttyS4, and any product whose name contains LF or MT, in any letter case,
            // ends at /dev/ttyMT2 whatever the version.
            String port = "/dev/ttyS3";
            if (android.os.Build.PRODUCT.contains("rk312")) {
                port = "/dev/ttyS1";
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                port = "/dev/ttyS1";
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                port = "/dev/ttyS4";
            }
            if (android.os.Build.PRODUCT.toUpperCase().contains("LF") ||
                    android.os.Build.PRODUCT.toUpperCase().contains("MT")) {
                port = "/dev/ttyMT2";
            }
            openPort(port, baudRate, listener);
        }
    }

    /**
     * The port is opened through a separate SerialPort; its streams are kept on this instance, so
     * closeStreams releases them, and go to the listener. There is no callback when the listener
     * or either stream is null. A SecurityException from the permission step is not caught here.
     */
    public final void openPort(String portName, int baudRate, SerialPort.StreamListener listener) {
        this.listener = listener;
        File device = new File(portName);
        try {
            SerialPort serialPort = new SerialPort(device, baudRate, 0);
            FileOutputStream outStream = this.outputStream = serialPort.outputStream;
            FileInputStream inStream = this.inputStream = serialPort.inputStream;
            if (listener == null || inStream == null || outStream == null) {
                return;
            }
            this.listener.onStreams(inStream, outStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public interface StreamListener {
        void onStreams(InputStream inputStream, OutputStream outputStream);
    }
}
