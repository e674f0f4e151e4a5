package com.elsavik.taibian.tools;

import android.util.Log;

/**
 * Hex text for the BLE frames. Byte texts are upper case, two digits each.
 */
public class HexUtil {

    /**
     * Upper case, at least two digits. A negative value is a signed byte and is taken as its
     * unsigned value, so (byte) 0xAB gives "AB" and 3 gives "03". Values above 255 keep all their
     * digits, for example 300 gives "12C".
     */
    public static String int2HexZero(int value) {
        // Any negative value keeps only its low byte, so -300 gives "D4".
        if (value < 0) {
            value = value & 0xFF;
        }
        return String.format("%02X", value);
    }

    /**
     * Hex with no padding; a negative int gives its 8-digit two's complement.
     */
    public static String int2Hex(int value) {
        return Integer.toHexString(value).toUpperCase();
    }

    /**
     * Hex with no padding, for example 250 gives "FA".
     */
    public static String long2Hex(long value) {
        return Long.toHexString(value).toUpperCase();
    }

    public static int hex2Int(String hex) {
        // Takes no "0x" prefix. Text above 7FFFFFFF, such as "FFFFFFFF", throws
        // NumberFormatException.
        return Integer.parseInt(hex, 16);
    }

    /**
     * Empty text is 0, as for a sensor row that has no ID yet.
     */
    public static long hex2Long(String hex) {
        if (hex.isEmpty()) {
            return 0;
        }
        // hex must not be null. Values up to 16 hex digits below 8000000000000000 fit.
        return Long.parseLong(hex, 16);
    }

    public static String byteToHex(byte value) {
        // Widened to int with its sign, then taken as unsigned by int2HexZero.
        return int2HexZero(value);
    }

    /**
     * The low two bytes of a value, big-endian, as "HH,LL": 6016 gives "17,80".
     */
    public static String twoByteFromInt(int value) {
        // Bytes above the low two are dropped: 70000 (0x11170) gives "11,70".
        return int2HexZero((value >> 8) & 0xFF) + "," + int2HexZero(value & 0xFF);
    }

    /**
     * Logs the bytes as hex text under the tag.
     */
    public static void printBytes(byte[] bytes, String tag) {
        // An empty array logs an empty line.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(int2HexZero(bytes[i]));
            if (i != bytes.length - 1) {
                sb.append(" ");
            }
        }
        Log.d(tag, sb.toString());
    }
}
