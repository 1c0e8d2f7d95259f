/*
 * Holds two view helpers: a global one-second guard against repeated clicks and a touch listener
 * that dims views while they are pressed.
 */
package com.landeren.auvandroid.utils;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

public class UIUtils {
    // 两次点击的最小间隔
    private static final long MIN_CLICK_INTERVAL = 1000;
    /**
     * Shared by every caller, so a click on one view also blocks a click on any other view within
     * the interval.
     */
    private static long lastClickTime;

    /**
     * 防止重复点击：距上次调用不足 MIN_CLICK_INTERVAL 返回 true
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        // Zero means no click accepted yet. A rejected call doesn't move the window: with a click
        // accepted at 5000 ms, calls at 5600 and 6100 give true and then false.
        boolean fast = lastClickTime != 0 && now - lastClickTime < MIN_CLICK_INTERVAL;
        if (!fast) {
            lastClickTime = now;
        }
        return fast;
    }

    /**
     * 设置点击时闪烁效果：按下半透明，抬起恢复；不消费事件，点击监听照常生效
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void setAlphaChange(View... views) {
        for (View view : views) {
            // Replaces any touch listener already set on the view.
            view.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1f);
                        break;
                }
                return false;
            });
        }
    }
}
