/*
 * Decodes a sensor-check reply frame into four int fields taken from fixed offsets 9 through 12.
 * The array must hold at least 13 bytes, or the constructor throws.
 */
package com.elsavik.taibian.dataModels;

public class BLESensorCheckResponseInfo {
    public int result;
    public int sensorNum;
    public int sensorHw;
    public int download;

    public BLESensorCheckResponseInfo() {

    }

    public BLESensorCheckResponseInfo(byte[] receMsg) {
        byte heightByte = receMsg[7];
        int height = getValue(heightByte);
        byte lowByte = receMsg[8];
        int low = getValue(lowByte);

        // These four fields keep the raw signed byte, so a byte of 0x80 or above is stored as a
        // negative number, not as 128–255.
        this.result = receMsg[9];
        this.sensorNum = receMsg[10];
        this.sensorHw = receMsg[11];
        this.download = receMsg[12];
    }

    /**
     * Maps a signed byte to its unsigned value 0–255, so -1 becomes 255.
     */
    private int getValue(byte value) {
        int result = value;
        if (value < 0) {
            result = 256 + value;
        }

        return result;
    }

}
