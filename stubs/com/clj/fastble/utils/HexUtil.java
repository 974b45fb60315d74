// Stand-in for FastBle's HexUtil (com.clj.fastble is served by no registry here).
package com.clj.fastble.utils;

public class HexUtil {

    public static String formatHexString(byte[] data, boolean addSpace) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            if (addSpace && hex.length() > 0) {
                hex.append(' ');
            }
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static String encodeHexStr(byte[] data) {
        return formatHexString(data, false);
    }
}
