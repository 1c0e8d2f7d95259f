/*
 * Static helpers for building and logging lock-board frames: hex text to and from numbers, and the
 * XOR check byte.
 */
package com.ralnovo.utils;

/**
 * 十六进制与字节转换、BCC（异或）校验，锁控板协议使用
 */
public class DataUtils {

    /**
     * int转十六进制文本，例如 10 → "A"
     */
    public static String IntToHex(int n) {
        return Integer.toHexString(n).toUpperCase();
    }

    /**
     * 十六进制文本转byte，例如 "9B" → (byte) 0x9B
     */
    public static byte HexToByte(String hex) {
        // Values longer than two hex digits are cut to their low byte, e.g. "1FF" gives (byte)
        // 0xFF; text that is not hex throws NumberFormatException.
        return (byte) Integer.parseInt(hex.trim(), 16);
    }

    /**
     * 十六进制文本转int（无符号），例如 "FF" → 255
     */
    public static int HexToInt(String hex) {
        return Integer.parseInt(hex.trim(), 16);
    }

    /**
     * byte转两位十六进制文本，例如 (byte) 0x0B → "0B"
     */
    public static String Byte2Hex(byte b) {
        // The mask keeps negative bytes to two digits instead of a sign-extended form, e.g. (byte)
        // -101 gives "9B".
        return String.format("%02X", b & 0xFF);
    }

    /**
     * BCC校验：数组全部字节的异或，以两位十六进制文本返回
     */
    public static String getBCC(byte[] data) {
        byte bcc = 0;
        for (byte b : data) {
            // e.g. 8A ^ 01 ^ 01 ^ 11 = 9B, so bytes "8A 01 01 11" yield "9B"; an empty array
            // yields "00".
            bcc ^= b;
        }
        return Byte2Hex(bcc);
    }

    /**
     * 字节数组转可打印的十六进制文本，每字节后跟一个空格，例如 "8A 01 01 11 9B "
     */
    public static String ByteArrToPrintHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(Byte2Hex(b)).append(' ');
        }
        return sb.toString();
    }
}
