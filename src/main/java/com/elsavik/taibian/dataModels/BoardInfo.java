/*
 * Decodes a board information frame into text fields by reading fixed byte ranges as one character
 * per byte. The offsets are bootVer 10–18, appVer 19–27, databaseVer 28–32, hwVer 33–37, the state
 * byte at 38, productType 39–43 and the serial 44–59, so the array must hold at least 60 bytes.
 * productType must be decoded before the serial, because the fallback serial is chosen by
 * getIsMCU2, which reads productType.
 */
package com.elsavik.taibian.dataModels;

public class BoardInfo {

    public String bootVer = "";
    public String appVer = "";
    /**
     * The byte constructor does not fill this field, so it keeps its empty default.
     */
    public String appVerCode = "";
    public String databaseVer = "";
    public String hwVer = "";    // hardwareVersion
    public int currentState = 0;
    public String productType = "";      // Model Number
    public String sn = "";

    public BoardInfo()
    {
    }
    public BoardInfo(byte[] receMsg)
    {
        StringBuilder nameBuilder = new StringBuilder();
        byte byteValue;
        int value;
        for (int i = 10; i < 19; i++) {
            byteValue = receMsg[i];
            value = getValue(byteValue);
            // Each unsigned byte value becomes the char with that code, so 0x41 gives 'A'. Zero
            // bytes become NUL chars and remain in the string.
            nameBuilder.append((char) value);
        }
        this.bootVer = nameBuilder.toString();

        nameBuilder = new StringBuilder();
        for (int i = 19; i < 28; i++) {
            byteValue = receMsg[i];
            value = getValue(byteValue);
            nameBuilder.append((char) value);
        }
        this.appVer = nameBuilder.toString();

        nameBuilder = new StringBuilder();
        for (int i = 28; i < 33; i++) {
            byteValue = receMsg[i];
            value = getValue(byteValue);
            nameBuilder.append((char) value);
        }
        this.databaseVer = nameBuilder.toString();

        nameBuilder = new StringBuilder();
        for (int i = 33; i < 38; i++) {
            byteValue = receMsg[i];
            value = getValue(byteValue);
            nameBuilder.append((char) value);
        }
        this.hwVer = nameBuilder.toString();

        for (int i = 38; i < 39; i++) {
            byteValue = receMsg[i];
            // Unlike the text fields, this keeps the signed byte, so 0xFF is stored as -1.
            this.currentState = byteValue;
        }
        nameBuilder = new StringBuilder();
        for (int i = 39; i < 44; i++) {
            byteValue = receMsg[i];
            value = getValue(byteValue);
            nameBuilder.append((char) value);
        }
        this.productType = nameBuilder.toString();

        nameBuilder = new StringBuilder();
        for (int i = 44; i < 60; i++) {
            byteValue = receMsg[i];
            value = getValue(byteValue);

            // Bytes of 0xFF are skipped, not appended, so padding shortens the text: 12 characters
            // followed by four 0xFF bytes yields exactly 12 characters.
            if (value == 255) {
                nameBuilder.append("");
            } else {
                nameBuilder.append((char) value);
            }
        }
        String snText = nameBuilder.toString();

        // Only the first 12 characters are kept. A shorter result is replaced by one of two fixed
        // serials, picked by board type.
        if (snText.length() >= 12) {
            this.sn = snText.substring(0, 12);
        } else {
            if (getIsMCU2()) {
                this.sn = "5FMD6NTC0026";
            } else {
                this.sn = "5FMD6NTC0017";
            }

        }
    }

    /**
     * True only when productType is exactly "A9200", compared case-sensitively.
     * BLESensorResponseInfo uses this to choose its parse layout.
     */
    public boolean getIsMCU2(){
        if (this.productType.equals("A9200"))
            return true;

        return false;
    }
    private int getValue(byte value) {
        int result = value;
        if (value < 0) {
            result = 256 + value;
        }

        return result;
    }
}
