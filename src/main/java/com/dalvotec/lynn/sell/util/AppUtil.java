/*
 * Checks whether a package is installed by asking the PackageManager for its info.
 */
package com.dalvotec.lynn.sell.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppUtil {

    /** 是否安装了该包名的应用 */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // Only NameNotFoundException maps to false; any other exception propagates.
            return false;
        }
    }
}
