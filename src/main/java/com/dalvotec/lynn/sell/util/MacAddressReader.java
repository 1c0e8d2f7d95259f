/*
 * Reads the device's MAC address as text from the wlan0 address file under sys/class/net, falls
 * back to eth0 when that gives nothing, and returns the address trimmed, or "" if neither file can
 * be read.
 */
package com.dalvotec.lynn.sell.util;

import java.io.File;
import java.io.FileInputStream;

public final class MacAddressReader {

    public static String getMacAddress(){
        String mac = null;

        try {
            // wifi
            if (new File("sys/class/net/wlan0/address").exists()) {
                FileInputStream fis_name = new FileInputStream("sys/class/net/wlan0/address");
                byte[] buffer_name = new byte[8192];
                int byteCount_name = fis_name.read(buffer_name);
                if (byteCount_name > 0) {
                    mac = new String(buffer_name, 0, byteCount_name, "utf-8");
                }
            }

            // Also taken when the wlan0 file exists but reads empty.
            if ( mac == null || mac.length() == 0 ) {
                // 以太网
                FileInputStream fis_name = new FileInputStream("sys/class/net/eth0/address");
                byte[] buffer_name = new byte[8192];
                int byteCount_name = fis_name.read(buffer_name);
                if (byteCount_name > 0) {
                    mac = new String(buffer_name, 0, byteCount_name, "utf-8");
                }
            }

            // If the eth0 file cannot be opened, the exception skips this check and mac stays
            // null, which the last line turns into "".
            if (mac.length() == 0 || mac == null) {
                return "";
            }

        }
        catch (Exception io) {

        }
        // trim removes the line break that follows the address in the file.
        return mac == null ? "" : mac.trim();
    }
}
