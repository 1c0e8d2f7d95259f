/*
 * Process-level helpers that share one application context: a connectivity check, restarting the
 * app through killSelfService, and exiting.
 */
package com.ralnovo.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;

import com.landeren.auvandroid.service.killSelfService;

public class NetworkUtils {

    private static NetworkUtils networkUtils;
    private final Context context;

    private NetworkUtils(Context context) {
        // Keeps the application context so the singleton does not hold on to an activity that was
        // passed in.
        this.context = context.getApplicationContext();
    }

    public static NetworkUtils getInstance(Context context) {
        // Not synchronized; the context of the first caller is the one used from then on.
        if (networkUtils == null) {
            networkUtils = new NetworkUtils(context);
        }
        return networkUtils;
    }

    /**
     * 是否已连接网络
     */
    public boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network this is null, which counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * 重启应用：killSelfService 延时后重新打开本应用，这里关闭所有界面
     */
    public void rebootApp() {
        Intent intent = new Intent(context, killSelfService.class);
        intent.putExtra("PackageName", context.getPackageName());
        context.startService(intent);
        finishAllTasks();
    }

    /**
     * 退出应用
     */
    public void exitAPP() {
        finishAllTasks();
        // Tasks are finished first, then killing the process ends whatever is still running in it,
        // such as services and threads.
        Process.killProcess(Process.myPid());
    }

    private void finishAllTasks() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.AppTask task : manager.getAppTasks()) {
            // finishAndRemoveTask closes the task's activities and also drops it from the recents
            // list.
            task.finishAndRemoveTask();
        }
    }
}
