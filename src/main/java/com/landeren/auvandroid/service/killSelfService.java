/*
 * Waits for the requested delay on the main thread, launches the named package's entry activity,
 * then stops itself.
 */
package com.landeren.auvandroid.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

public class killSelfService extends Service {

    /**
     * The delay is static, so the value from the latest start is shared by every instance.
     */
    private static long stopDelayed = 1000;

    private Handler handler = new Handler();

    private String packageName;

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both extras are read on every start. Without "Delayed", the wait falls back to 1000 ms.
        stopDelayed = intent.getLongExtra("Delayed", 1000);
        packageName = intent.getStringExtra("PackageName");

        // 延时后重新启动指定包名的应用并停止本服务
        handler.postDelayed(() -> {
            Intent restartIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            startActivity(restartIntent);
            stopSelf();
        }, stopDelayed);
        // 被系统杀掉后重启时重新送来同一个 intent（不是 null），延时重启照常进行
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
