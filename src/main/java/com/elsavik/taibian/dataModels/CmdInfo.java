/*
 * Holds a command as comma-separated hex tokens and either converts it to bytes or replaces one
 * token in place.
 */
package com.elsavik.taibian.dataModels;

import android.text.TextUtils;

import com.elsavik.taibian.tools.HexUtil;

import org.apache.commons.lang3.StringUtils;

public class CmdInfo
{
    public String name;
    public String title;
    public String cmd;
    public int response_count;
    public boolean checked;

    /**
     * Each token is parsed by HexUtil.hex2Int and cast to byte, so "11,22" gives {0x11, 0x22} and
     * values above 0xFF keep only their low 8 bits. A null or empty cmd gives an empty array.
     */
    public byte[] getBytes()
    {
        if (TextUtils.isEmpty(cmd))
            return new byte[0];

        String[] items = TextUtils.split(cmd, ",");
        int length = items.length;
        byte[] result = new byte[length];

        for (int index = 0; index < items.length; index++)
        {
            result[index] = (byte) HexUtil.hex2Int(items[index]);
        }

        return result;
    }

    // 替换单个的hex值成某一个hex
    // hex的格式: "11" "22"
    public void replaceHexAtIndex(int targetIndex, String replacetStr)
    {
        // An index outside the token range changes no token, but cmd is still rebuilt by the join.
        String[] items = TextUtils.split(cmd, ",");
        int length = items.length;

        for (int index = 0; index < length; index++)
        {
            if (index == targetIndex)
                items[index] = replacetStr;
        }
        this.cmd = StringUtils.join(items, ",");
    }
}
