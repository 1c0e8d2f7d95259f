/*
 * Device-level checks and actions for this app: whether it is the default home screen, and a full
 * device reboot.
 */
package com.ralnovo.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;

import com.landeren.auvandroid.AUVApplication;

public class Utils {

    /**
     * 本应用是否为默认桌面
     */
    public static boolean isDefaultHome(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY resolves to the default home; when none is chosen, the resolved entry
        // is the system chooser rather than this package, so the result is false.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null && context.getPackageName().equals(info.activityInfo.packageName);
    }

    /**
     * 重启设备（系统应用，需 REBOOT 权限）
     */
    public static void rebootDevice() {
        AUVLogUtil.e("Utils", "rebootDevice");
        ((PowerManager) AUVApplication.getInstance().getSystemService(Context.POWER_SERVICE)).reboot(null);
    }
}
