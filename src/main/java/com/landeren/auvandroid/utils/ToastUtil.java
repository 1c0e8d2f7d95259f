/*
 * Shows short toasts from any thread: on the main thread at once, otherwise by posting the same
 * call to a main-looper handler. The one-argument form uses the application instance as context.
 */
package com.landeren.auvandroid.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.landeren.auvandroid.AUVApplication;

public class ToastUtil {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void showToast(String msg) {
        showToast(AUVApplication.getInstance(), msg);
    }

    /**
     * 非主线程调用时切到主线程显示
     */
    public static void showToast(Context context, String msg) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            HANDLER.post(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
        }
    }
}
