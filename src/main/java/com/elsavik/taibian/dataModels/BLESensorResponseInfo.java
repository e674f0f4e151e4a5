/*
 * Decodes a sensor reply frame into readings and identifiers, choosing one of two byte layouts by
 * the board type held in DataManager. Both layouts share offsets 9 through 20: result, sensor
 * count, sensor index, PSN, voltage, pressure and temperature. From offset 21 on they differ. One
 * stores single-byte versions with the client ID at 23–24, and the other stores two-byte hex
 * version strings with the client ID at 25–26. CheckSensorInfo.copyFromResponseInfo reads isMCU2
 * to choose which version fields to show.
 */
package com.elsavik.taibian.dataModels;

import com.elsavik.taibian.managers.DataManager;
import com.elsavik.taibian.tools.HexUtil;

public class BLESensorResponseInfo {
    public int currentSensor;
    public int result;
    public int sensorNum;
    public String psn;
    public String clientID;
    public float sensorVolt;
    public int sensorPress;
    public int sensorTemp;
    public int sensorBootVer;
    public int HWVer;
    public String sensorBootVer2;
    public String HWVer2;
    /**
     * Set true only at the end of parseMCU2, so it stays false when the sensor count is zero or
     * parsing stops early.
     */
    public boolean isMCU2;

    public BLESensorResponseInfo() {

    }

    public BLESensorResponseInfo(byte[] receMsg) {


        // Without board info the first layout is assumed. Any exception, such as an index past the
        // end of a short frame, is swallowed, so fields assigned before the failure keep their
        // values and the rest stay at defaults.
        try {
            BoardInfo info = DataManager.getInstance().getBoardInfo();
            if (info != null) {
                if (info.getIsMCU2())
                    parseMCU2(receMsg);
                else
                    parseMCU1(receMsg);
            } else {
                parseMCU1(receMsg);
            }
        } catch (Exception ex) {

        }
    }

    private void parseMCU1(byte[] receMsg){
        byte heightByte = receMsg[7];
        int height = getValue(heightByte);
        byte lowByte = receMsg[8];
        int low = getValue(lowByte);
        this.result = getValue(receMsg[9]);
        this.sensorNum = getValue(receMsg[10]);
        // A sensor count of zero ends parsing here, leaving the PSN, readings and client ID at
        // null or zero.
        if (sensorNum == 0)
            return;

        this.currentSensor = getValue(receMsg[11]);
        StringBuilder psnB = new StringBuilder();
        // Bytes 12–15 become the PSN: each byte is turned into text by HexUtil.int2HexZero, the
        // pieces are joined, and the result is upper-cased.
        for (int i = 12; i < 16; i++) {
            String hexI = HexUtil.int2HexZero(receMsg[i]);

            psnB.append(hexI);
        }

        this.psn = psnB.toString().toUpperCase();
        lowByte = receMsg[16];
        low = getValue(lowByte);
        // Voltage is one unsigned byte in tenths, so 33 gives 3.3 and the range is 0.0 to 25.5.
        this.sensorVolt = (float) (low * 0.1);

        height = getValue(receMsg[17]);
        low = getValue(receMsg[18]);
        // Pressure is a big-endian unsigned pair: bytes 0x01, 0x2C give 1*256 + 44 = 300.
        this.sensorPress = height * 256 + low;

        height = getValue(receMsg[19]);
        low = getValue(receMsg[20]);
        // Temperature is stored with a +100 offset, so bytes 0x00, 0x7D give 125 - 100 = 25.
        // CheckSensorInfo adds the 100 back to test for its no-reading markers.
        this.sensorTemp = height * 256 + low - 100;

        this.sensorBootVer = getValue(receMsg[21]);
        this.HWVer = getValue(receMsg[22]);

        StringBuilder clientB = new StringBuilder();
        // In this layout the client ID sits at bytes 23–24.
        for (int i = 23; i < 25; i++) {
            String hexI = HexUtil.int2HexZero(receMsg[i]);
            clientB.append(hexI);
        }
        String str4 = clientB.toString();
        this.clientID = str4.toUpperCase();
    }

    private void parseMCU2(byte[] receMsg){
        byte heightByte = receMsg[7];
        int height = getValue(heightByte);
        byte lowByte = receMsg[8];
        int low = getValue(lowByte);
        this.result = getValue(receMsg[9]);
        this.sensorNum = getValue(receMsg[10]);
        if (sensorNum == 0)
            return;

        this.currentSensor = getValue(receMsg[11]);
        StringBuilder psnB = new StringBuilder();
        for (int i = 12; i < 16; i++) {
            String hexI = HexUtil.int2HexZero(receMsg[i]);

            psnB.append(hexI);
        }

        this.psn = psnB.toString().toUpperCase();
        lowByte = receMsg[16];
        low = getValue(lowByte);
        this.sensorVolt = (float) (low * 0.1);

        height = getValue(receMsg[17]);
        low = getValue(receMsg[18]);
        this.sensorPress = height * 256 + low;

        height = getValue(receMsg[19]);
        low = getValue(receMsg[20]);
        this.sensorTemp = height * 256 + low - 100;

        // In this layout the boot and hardware versions take two bytes each and are kept as joined
        // hex text, not ints, which moves the client ID to bytes 25–26.
        int bootVer2 = getValue(receMsg[21]);
        int bootVer3 = getValue(receMsg[22]);
        String bootVerStr = HexUtil.int2HexZero(bootVer2) + HexUtil.int2HexZero(bootVer3);
        this.sensorBootVer2 = bootVerStr;

        int hwVer2 = getValue(receMsg[23]);
        int hwVer3 = getValue(receMsg[24]);
        String hwVerStr = HexUtil.int2HexZero(hwVer2) + HexUtil.int2HexZero(hwVer3);
        this.HWVer2 = hwVerStr;

        StringBuilder clientB = new StringBuilder();
        for (int i = 25; i < 27; i++) {
            String hexI = HexUtil.int2HexZero(receMsg[i]);
            clientB.append(hexI);
        }
        String str4 = clientB.toString();
        this.clientID = str4.toUpperCase();
        this.isMCU2 = true;
    }

    /**
     * Maps a signed byte to 0–255, so -56 becomes 200; this keeps the two-byte sums above from
     * being skewed by sign.
     */
    private int getValue(byte value) {
        int result = value;
        if (value < 0) {
            result = 256 + value;
        }

        return result;
    }



}
