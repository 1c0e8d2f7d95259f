/*
 * Reads facts about the device and the running app: the CPU hardware line from /proc/cpuinfo, the
 * installed package's version name and code, and a per-slot IMEI through TelephonyManager. The
 * package and IMEI lookups return "" or 0 on failure rather than throwing to the caller.
 */
package com.dalvotec.lynn.sell.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

public final class DeviceInfoUtil {
    private static String readCpuHardware() {
        String value = "";
        BufferedReader bufferedReader = null;
        FileReader fileReader = null;

        try {
            fileReader = new FileReader("/proc/cpuinfo");
            bufferedReader = new BufferedReader(fileReader);

            // Takes the first line containing "Hardware" and keeps the text after its first colon,
            // leading whitespace included, so "Hardware\t: abc" yields " abc". If no line matches,
            // the loop ends with value set to null, and null is returned.
            while ((value = bufferedReader.readLine()) != null) {
                if (value.contains("Hardware")) {
                    String[] splitPro = value.split(":");
                    value = splitPro[1];
                    break;
                }
            }
        } catch (IOException e) {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }

                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } finally {
            // Both readers are closed here whether or not reading failed.
            try {
                if (fileReader != null) {
                    fileReader.close();
                }

                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return value;
    }

    public static String getAppVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        String versionName = "";
        try {
            // Flag 0 asks for no extra package details; a NameNotFoundException leaves versionName
            // as "".
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String getImei(Context context, int slotId) {
        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // getImei(int) is looked up and called by reflection, so a missing method, a refused
            // call or any other exception is swallowed and "" is returned.
            Method method = tm.getClass().getMethod("getImei", int.class);
            imei = (String) method.invoke(tm, slotId);
        } catch (Exception e) {
        }
        return imei;
    }

    private static int getAppVersionCode(Context context) {
        PackageManager manager = context.getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
}
