// Stand-in for android_serialport_api.SerialPort (the android-serialport-api library, whose
// native open()/close() are not served): opens the device node's streams with plain Java file
// streams. Like the native open() it puts the line in raw mode at the given baud rate, here with
// `stty -F <path> raw -echo <baud>`; no su/chmod is tried.
package android_serialport_api;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        Process stty = new ProcessBuilder("stty", "-F", device.getAbsolutePath(), "raw", "-echo", String.valueOf(baudrate))
                .redirectErrorStream(true).start();
        try {
            if (stty.waitFor() != 0) {
                throw new IOException("cannot set " + device + " to raw " + baudrate);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        mFileInputStream = new FileInputStream(device);
        mFileOutputStream = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFileInputStream.close();
            mFileOutputStream.close();
        } catch (IOException ignored) {
        }
    }
}
