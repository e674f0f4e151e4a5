/*
 * Validates a raw reply frame and, only when it is valid, exposes its command, result, payload
 * length and bytes. Any exception during parsing leaves isValid false.
 */
package com.elsavik.taibian.dataModels;

import com.elsavik.taibian.tools.HexUtil;

public class BLEReponseInfo {
    public boolean isValid;
    public int dataLen;
    public String requestCmd;
    public int result;
    public byte[] receiveData;

    public BLEReponseInfo() {

    }

    public BLEReponseInfo(byte[] receiveData) {
        try {
            boolean dataLenValid = false;
            boolean checkSumValid = false;

            int dataLen = 0;
            int totalLen = receiveData.length;

            byte dataLenByte0 = 0;
            byte dataLenByte1 = 0;
            if (totalLen >= 10) {
                dataLenByte0 = receiveData[7];
                dataLenByte1 = receiveData[8];
                int dataLenByte0V = getValue(dataLenByte0);
                int dataLenByte1V = getValue(dataLenByte1);
                dataLen = dataLenByte0V + dataLenByte1V * 256;
                // A frame is 10 bytes of framing plus dataLen, read little-endian from bytes 7 and
                // 8, so a 12-byte frame must carry 0x02 and 0x00 there.
                dataLenValid = dataLen == totalLen - 10;

                // check sum valid
                int sum = 0;
                // The checksum is the sum of every byte from index 2 up to, but not including, the
                // last byte, taken modulo 256 and compared with that last byte.
                for (int i = 2; i < totalLen - 1; i ++) {
                    sum += getValue(receiveData[i]);
                }

                byte checkSumByte = receiveData[totalLen - 1];
                checkSumValid = sum % 256 == getValue(checkSumByte);
            }

            if (dataLenValid && checkSumValid) {
                isValid = true;
            }

            if (isValid) {
                byte byte0 = receiveData[5];
                byte byte1 = receiveData[6];
                String byte0High = HexUtil.int2HexZero(byte0);
                String byte1High = HexUtil.int2HexZero(byte1);
                result = receiveData[9];
                // The hex of byte 6 is placed before that of byte 5, and result keeps byte 9 as a
                // signed value.
                requestCmd = String.format("%s%s", byte1High, byte0High).toUpperCase();

                this.dataLen = dataLen;
                this.receiveData = receiveData;
            }
        } catch (Exception e) {

        }
    }

    private int getValue(byte value) {
        int valueInt = value;
        if (valueInt < 0) {
            valueInt = 256 + valueInt;
        }
        return valueInt;
    }
}
