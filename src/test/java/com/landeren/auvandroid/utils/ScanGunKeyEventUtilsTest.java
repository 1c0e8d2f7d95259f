/*
 * Feeds synthetic key events into ScanGunKeyEventUtils the way a scanner types, and checks that
 * the listener receives the assembled text once Enter arrives. The type helper sends key down and
 * key up, optionally inside a left-shift press, and asserts that the utility consumes each key
 * event.
 */
package com.landeren.auvandroid.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanGunKeyEventUtilsTest {
    private final ScanGunKeyEventUtils scanner = new ScanGunKeyEventUtils();
    private final List<String> codes = new ArrayList<>();

    /** 按一下键（按下+抬起），shift 为 true 时在前后按下/松开左 shift，同扫码枪 */
    private void type(int keyCode, boolean shift) {
        // Both the general and the left shift meta bits are set on the key's events, so a shifted
        // A must come out upper case.
        int meta = shift ? KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON : 0;
        if (shift) {
            assertTrue(scanner.analysisKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, meta)));
        }
        assertTrue(scanner.analysisKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta)));
        assertTrue(scanner.analysisKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, meta)));
        if (shift) {
            // The return value for the shift release is not checked.
            scanner.analysisKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0));
        }
    }

    @Test
    public void assemblesTypedBarcodeUntilEnter() {
        scanner.setOnBarCodeCatchListener(codes::add);
        type(KeyEvent.KEYCODE_A, true);
        type(KeyEvent.KEYCODE_B, false);
        type(KeyEvent.KEYCODE_1, false);
        type(KeyEvent.KEYCODE_2, false);
        assertTrue(codes.isEmpty());
        type(KeyEvent.KEYCODE_ENTER, false);
        // Shift applies only to the key typed under it: A is upper case and b is lower case, and
        // Enter itself is not part of the code.
        assertEquals("Ab12", codes.get(0));

        // 下一次扫码从空缓冲开始
        type(KeyEvent.KEYCODE_7, false);
        type(KeyEvent.KEYCODE_ENTER, false);
        // The second scan yields just "7", so the buffer was emptied after the first Enter.
        assertEquals(2, codes.size());
        assertEquals("7", codes.get(1));
    }
}
