/*
 * Sums the middle bytes of a frame into one byte and compares that sum with the byte stored third
 * from the end.
 */
package com.dalvotec.lynn.sell.util;

public final class ChecksumUtil {
    // Sums bytes from index 2 up to (excluding) the last three bytes
    public static byte checksum(final byte[] bytes) {
        if (bytes == null) {
            return 0;
        }
        int size = bytes.length;
        if (size <= 6) {
            return 0;
        }
        byte result = 0;
        // For 7 bytes, only bytes[2] and bytes[3] count: 0x80 + 0x90 = 0x110, and += keeps the low
        // byte, 0x10.
        for (int i = 2; i < size - 3; i++) {
            result += bytes[i] & 0xff;
        }
        return result;
    }

    private static boolean isValid(final byte[] bytes) {
        if (bytes == null) {
            return false;
        }
    
        int size = bytes.length;
        if (size < 5) {
            return false;
        }

        boolean check_result = true;
        byte check = bytes[size - 3];
        byte temp = checksum(bytes);
        if (check != temp) {
            check_result = false;
        }
        return check_result;
    }
}
