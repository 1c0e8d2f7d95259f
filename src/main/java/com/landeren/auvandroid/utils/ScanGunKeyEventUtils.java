/*
 * Turns the key events of a keyboard-style barcode scanner into whole strings. Printable key-downs
 * are appended to a buffer, and Enter hands the buffer to the listener. Shift is tracked from its
 * own down and up events.
 */
package com.landeren.auvandroid.utils;

import android.view.KeyEvent;

/**
 * 扫码枪工具类：扫码枪作为键盘输入，按键逐个拼成条码，回车结束
 */
public class ScanGunKeyEventUtils {
    private final StringBuilder buffer = new StringBuilder();
    private boolean shiftDown;
    private OnScanSuccessListener onScanSuccessListener;

    public void setOnBarCodeCatchListener(OnScanSuccessListener listener) {
        this.onScanSuccessListener = listener;
    }

    /**
     * 处理一个按键事件，事件全部消费（返回 true）
     */
    public boolean analysisKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
            // Example: 'A' arrives as Shift down, A down, A up, Shift up. shiftDown is true while
            // the A key-down is read, so 'A' is stored.
            shiftDown = event.getAction() == KeyEvent.ACTION_DOWN;
            return true;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            String barcode = buffer.toString();
            // Cleared before the callback, so a missing listener still discards the code. An Enter
            // with nothing buffered reports nothing.
            buffer.setLength(0);
            if (onScanSuccessListener != null && barcode.length() > 0) {
                onScanSuccessListener.onScanSuccess(barcode);
            }
            return true;
        }
        // 按 shift 状态取字符，大写字母和 { } " : 等符号都能还原
        int metaState = event.getMetaState() | (shiftDown ? KeyEvent.META_SHIFT_ON : 0);
        int unicode = event.getUnicodeChar(metaState);
        // Non-printing keys give no character and are dropped.
        if (unicode > 0) {
            buffer.append((char) unicode);
        }
        return true;
    }

    public interface OnScanSuccessListener {
        void onScanSuccess(String barcode);
    }
}
