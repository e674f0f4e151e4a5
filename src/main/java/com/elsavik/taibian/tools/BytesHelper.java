/*
 * Builds lists of two-character hex strings for byte-level messages. It splits hex text into
 * pairs, turns lengths into one, two or four bytes, and turns byte arrays or comma-separated text
 * into string lists. The numeric conversions go through HexUtil.
 */
package com.elsavik.taibian.tools;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class BytesHelper {

    /**
     * Only a four-character input is split, e.g. "1A2B" gives ["1A", "2B"]; any other length gives
     * an empty list.
     */
    public static List<String> getNumHexs(String hex) {
        List<String> items = new ArrayList<>();
        if (hex.length() == 4) {
            String aStr = hex.substring(0, 2);
            String bStr = hex.substring(2);
            items.add(aStr);
            items.add(bStr);
        }


        return items;
    }

    public static List<String> getNumHex(int value) {
        String hexStr = HexUtil.int2HexZero(value);
        List<String> items = new ArrayList<>();
        items.add(hexStr);

        return items;
    }


    public static List<String> getBytesStringByLen(int len, boolean inversion) {
        // Example: len 300 gives high 1 and low 44; the high part fits in one byte only while len
        // is below 65536.
        int len1 = len / 256; // 高位
        int len2 = len % 256; // 低位

        String str1 = HexUtil.int2HexZero(len1);
        String str2 = HexUtil.int2HexZero(len2);

        List<String> items = new ArrayList<>();

        // inversion puts the low byte first.
        if (inversion) {
            items.add(str2);
            items.add(str1);
        } else {
            items.add(str1);
            items.add(str2);
        }

        return items;
    }

    public static List<String> getBytesStringByLen4(int len) {

        String tmpStr = HexUtil.int2Hex(len);

        // Left-pads to eight digits and splits into four pairs, most significant first: "A1B2"
        // becomes "0000A1B2", giving 00, 00, A1, B2.
        if (tmpStr.length() < 8) {
            int betaLan = 8 - tmpStr.length();
            StringBuilder sBuilder = new StringBuilder();
            for (int i = 0; i < betaLan; i++) {
                sBuilder.append("0");
            }

            tmpStr = sBuilder.append(tmpStr).toString();
        } else {
            tmpStr = "";
        }

        List<String> items = new ArrayList<>();

        for (int i = 0; i < 4; i++) {
            int start = i * 2;
            String tp = tmpStr.substring(start, start + 2);
            items.add(tp);
        }

        return items;
    }

    public static List<String> bytes2HexArray(byte[] bytes) {
        List<String> hexs = new ArrayList<>();

        for (byte aByte : bytes) {
            // The byte is sign-extended, so 0xFF reaches int2HexZero as -1.
            int i = aByte;
            hexs.add(HexUtil.int2HexZero(i));
        }

        return hexs;
    }

    public static List<String> getBytesByString(String value) {
        // Null or empty input returns null rather than an empty list; pieces are kept as written,
        // without trimming.
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        String[] valueArr = TextUtils.split(value, ",");
        int len = valueArr.length;
        List<String> bytes = new ArrayList<>();

        for (int i = 0; i < len; i++) {
            bytes.add(valueArr[i]);
        }

        return bytes;

    }


    public static List<String> getIdHexs(String id) {

        List<String> idhexs = new ArrayList<>();
        // Takes the first eight characters as four pairs; a shorter id throws
        // StringIndexOutOfBoundsException, and characters past the eighth are ignored.
        for (int i = 0; i < 4; i++) {

            int start = i * 2;
            String idctmp = id.substring(start, start + 2);

            idhexs.add(idctmp);

        }

        return idhexs;

    }
}
