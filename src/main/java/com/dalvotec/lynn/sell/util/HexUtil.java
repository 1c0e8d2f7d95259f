/*
 * Formats bytes as hexadecimal text: a single byte as two lowercase digits, an array as uppercase
 * pairs each followed by a space.
 */
package com.dalvotec.lynn.sell.util;

public final class HexUtil {
    public static String toHex(byte b) {
        int i = b & 0xFF;
        // Values up to 0xF get a leading zero, so 0x05 becomes "05".
        if (i > 0xF) {
            return Integer.toHexString(i);
        } else {
            return "0" + Integer.toHexString(i);
        }
    }

    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        StringBuilder str = new StringBuilder(bytes.length << 1);
        for (int i = 0; i < bytes.length; i++) {
            // High nibble first, then low nibble; {0x0A, (byte)0xFF} gives "0A FF ", trailing
            // space included.
            int v = (bytes[i] & 0xf0) >>> 4;
            str.append(DIGITS[v]);
            str.append(DIGITS[bytes[i] & 0xf]);
            str.append(" ");
        }
        return str.toString();
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
