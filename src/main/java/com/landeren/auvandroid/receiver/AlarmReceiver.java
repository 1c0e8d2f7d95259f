/*
 * Broadcast receiver that logs each intent's action and dispatches on it. A time-task action
 * starts JobService, as a foreground service from Android O onward. A boot-completed action opens
 * WelcomeActivity unless the app is already the default home. A package-replaced action naming
 * this app's own package relaunches its launcher activity. Any other action, including a null or
 * empty one, is logged and ignored.
 */
package com.landeren.auvandroid.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.landeren.auvandroid.activity.WelcomeActivity;
import com.landeren.auvandroid.service.JobService;
import com.landeren.auvandroid.utils.StringUtils;
import com.ralnovo.utils.AUVLogUtil;
import com.ralnovo.utils.Utils;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "AlarmReceiver";
    /**
     * 重启定时任务广播
     */
    public static final String ACTION_TIME_TASK = "action_time_task";
    public static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
    public static final String ACTION_PACKAGE_REPLACED = "android.intent.action.PACKAGE_REPLACED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AUVLogUtil.e(TAG, "action : " + action);
        // This guard also keeps the switch from running on null, since switching on a null String
        // throws NullPointerException.
        if (StringUtils.isNotEmpty(action)) {
            switch (action) {
                case ACTION_TIME_TASK:
                    Intent jobIntent = new Intent(context, JobService.class);
                    // From API 26, a background app cannot start a plain service, so
                    // startForegroundService is used. The started service must then call
                    // startForeground soon after it starts.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(jobIntent);
                    } else {
                        context.startService(jobIntent);
                    }
                    break;
                case ACTION_BOOT_COMPLETED:
                    if (!Utils.isDefaultHome(context)) {
                        Intent welcomeIntent = new Intent(context, WelcomeActivity.class);
                        // A receiver's context has no activity task, so starting an activity from
                        // it needs FLAG_ACTIVITY_NEW_TASK.
                        welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(welcomeIntent);
                    }
                    break;
                case ACTION_PACKAGE_REPLACED:
                    // The data URI has the form package:<name>, so its scheme-specific part is the
                    // package name.
                    String packageName = intent.getData().getSchemeSpecificPart();
                    // This broadcast can name other packages; only an update of this app itself
                    // triggers the relaunch.
                    if (context.getPackageName().equals(packageName)) {
                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                        // getLaunchIntentForPackage returns null when the package has no launcher
                        // activity, and then nothing is started.
                        if (launchIntent != null) {
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(launchIntent);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
