/*
 * Parses a programming reply frame. Step, result and percent are bytes 9 to 11, kept signed. When
 * the little-endian length in bytes 7 and 8 is at least 8, it also reads a code from bytes 12 to
 * 15 as uppercase hex, a sensor count at byte 16, and that many 4-byte sensor ids from byte 17 on.
 */
package com.elsavik.taibian.dataModels;

import com.elsavik.taibian.enums.ProgramResult;
import com.elsavik.taibian.tools.HexUtil;

import java.util.ArrayList;
import java.util.List;

public class BLEProgramResponseInfo {
    public int step;
    public int result;
    public String code = "";
    public int percent;
    public int sensorNum;
    public List<String> sensorIds;

    public BLEProgramResponseInfo() {

    }

    public BLEProgramResponseInfo(byte[] receiveData) {
        int dataLen = 0;
        byte dataLenByte0 = receiveData[7];
        byte dataLenByte1 = receiveData[8];
        int dataLenByte0V = getValue(dataLenByte0);
        int dataLenByte1V = getValue(dataLenByte1);
        // Little-endian, unlike the activation reply's pressure: bytes 0x0A and 0x00 give 10.
        dataLen = dataLenByte0V + dataLenByte1V * 256;

        step = receiveData[9];
        result = receiveData[10];
        percent = receiveData[11];

        List<String> sensorIdList = new ArrayList<>();
        int sensorNum = 0;
        if (dataLen >= 8) {
            StringBuilder codeStr = new StringBuilder();
            for (int i = 12; i < 16; i ++) {
                byte idByte = receiveData[i];
                String idStr = HexUtil.int2HexZero(idByte);
                codeStr.append(idStr);
            }
            code = codeStr.toString().toUpperCase();

            sensorNum = receiveData[16];
            int offset = 17;
            // Each id needs 4 more bytes, so reading 2 ids needs a 25-byte frame. A short frame
            // stops the loop, yet sensorNum keeps the declared count, so sensorIds can be shorter
            // than sensorNum.
            for (int i = 0; i < sensorNum; i ++) {
                int len = offset + 4;
                if (receiveData.length >= len) {
                    StringBuilder sensorIdStr = new StringBuilder();
                    // The inner loop advances offset itself, so the next id starts where this one
                    // ended.
                    for (; offset < len; offset ++) {
                        byte idByte = receiveData[offset];
                        String idStr = HexUtil.int2HexZero(idByte);
                        sensorIdStr.append(idStr);
                    }

                    String sensorId = sensorIdStr.toString().toUpperCase();
                    sensorIdList.add(sensorId);
                } else {
                    break;
                }
            }
        }

        this.sensorNum = sensorNum;
        this.sensorIds = sensorIdList;
    }

    /**
     * A confirm reply succeeds with the handshake's ProgramSuccess result.
     */
    public boolean isConfirmSuccess() {
        return result == ProgramResult.ProgramSuccess.getCode();
    }

    private int getValue(byte value) {
        int valueInt = value;
        if (valueInt < 0) {
            valueInt = 256 + valueInt;
        }
        return valueInt;
    }
}
