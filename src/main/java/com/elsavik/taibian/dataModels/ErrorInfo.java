/*
 * Describes a failed device reply, built either from a reply frame or with default values.
 */
package com.elsavik.taibian.dataModels;

import com.elsavik.taibian.tools.HexUtil;

public class ErrorInfo
{
    public String error_code = "";
    public String error_msg = "";
    public String error_backup = "";
    public String cmd = "";
    public int response_code = 1;
    public int value = 0;

    public ErrorInfo(byte[] receMsg)
    {
        // At least 7 bytes are needed to read offset 6; shorter frames keep the defaults.
        if (receMsg.length > 6)
        {
            byte data2 = receMsg[4];
            byte data3 = receMsg[5];
            byte responseCode = receMsg[6];
            this.cmd = HexUtil.int2HexZero(data2) + HexUtil.int2HexZero(data3);
            // The response code is the signed byte written in decimal, so code byte 0x85 appears
            // as "_-123" after the hex of bytes 4 and 5.
            this.error_code = this.cmd + "_" + responseCode;
            this.response_code = responseCode;
            this.value = responseCode;
        }
    }

    public ErrorInfo()
    {
        error_code = "";
        error_msg = "";
        error_backup = "";
        cmd = "";
        response_code = 1;
        value = 0;
    }
}
