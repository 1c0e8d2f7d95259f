// Stand-in for android_serialport_api.SerialPortFinder (the android-serialport-api library, not
// served): lists the serial device nodes as the real one does, from the drivers of type "serial"
// in /proc/tty/drivers and the /dev nodes under each driver's device root, as "name (driver)".
package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class SerialPortFinder {

    public String[] getAllDevices() {
        List<String> devices = new ArrayList<>();
        File[] files = new File("/dev").listFiles();
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/tty/drivers"))) {
                // 驱动名占前0x15个字符，倒数第4列为设备根路径，最后一列为类型
                String driverName = line.substring(0, Math.min(0x15, line.length())).trim();
                String[] w = line.split(" +");
                if (w.length >= 5 && w[w.length - 1].equals("serial") && files != null) {
                    for (File file : files) {
                        if (file.getAbsolutePath().startsWith(w[w.length - 4])) {
                            devices.add(String.format("%s (%s)", file.getName(), driverName));
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return devices.toArray(new String[0]);
    }
}
