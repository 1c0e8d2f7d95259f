/*
 * Transforms strings by shifting each char by a fixed offset, and decode reverses encode; null
 * input becomes "".
 */
package com.dalvotec.lynn.sell.util;

public final class StringCodec {
    private static final char OFFSET = (char)191;

    // Shifts every char up by OFFSET
    public static String encode(String input) {
        if (input != null) {
            char[] chars = input.toCharArray();
            for (int i = 0; i< chars.length; i++) {
                // char arithmetic wraps modulo 65536, so chars from 65345 up wrap to low values,
                // and decode still restores them.
                chars[i] += OFFSET;
            }
            return String.valueOf(chars);
        } else {
            return "";
        }
    }

    // Shifts every char down by OFFSET
    public static String decode(String input) {
        if (input != null) {
            char[] chars = input.toCharArray();
            for (int i = 0; i< chars.length; i++) {
                chars[i] -= OFFSET;
            }
            return String.valueOf(chars);
        } else {
            return "";
        }
    }
}
