/*
 * Parses an activation reply frame by fixed byte positions. The sensor id is bytes 9 to 12 as
 * uppercase hex and the result is byte 13, kept signed. Pressure is bytes 14 and 15, and
 * temperature and voltage are bytes 16 and 17. The array must hold at least 18 bytes, or indexing
 * throws.
 */
package com.elsavik.taibian.dataModels;

import com.elsavik.taibian.tools.HexUtil;

public class BLEActivateResponseInfo {
    public int result;
    public String sensorId;
    public int pressure;    // apply KPa
    public int temperature; // -55℃
    public int voltage;

    public BLEActivateResponseInfo() {

    }

    public BLEActivateResponseInfo(byte[] receiveData) {
        byte tempParam0 = receiveData[7];
        byte tempParam1 = receiveData[8];
        int tempParam0V = getValue(tempParam0);
        int tempParam1V= getValue(tempParam1);

        StringBuilder sensorIdStr = new StringBuilder();
        for (int i = 9; i < 13; i ++) {
            byte idByte = receiveData[i];
            String idStr = HexUtil.int2HexZero(idByte);
            sensorIdStr.append(idStr);
        }
        sensorId = sensorIdStr.toString().toUpperCase();

        result = receiveData[13];

        byte pressure0 = receiveData[14];
        byte pressure1 = receiveData[15];
        int pressure0V = getValue(pressure0);
        int pressure1V = getValue(pressure1);
        // Big-endian: bytes 0x01 and 0x2C give 1 * 256 + 44 = 300.
        pressure = pressure0V * 256 + pressure1V;

        temperature = getValue(receiveData[16]);
        voltage = getValue(receiveData[17]);
    }

    /**
     * Turns a signed byte into the range 0..255, so -1 becomes 255.
     */
    private int getValue(byte value) {
        int valueInt = value;
        if (valueInt < 0) {
            valueInt = 256 + valueInt;
        }
        return valueInt;
    }
}
