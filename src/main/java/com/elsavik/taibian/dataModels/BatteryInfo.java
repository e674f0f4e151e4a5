/*
 * Copies the raw signed bytes at offsets 9, 10 and 11 of a battery reply frame into three int
 * fields.
 */
package com.elsavik.taibian.dataModels;

public class BatteryInfo {
    public int result;
    public int charging;
    public int batteryValue;

    public BatteryInfo(byte[] receMsg) {
        result = receMsg[9];
        charging = receMsg[10];
        batteryValue = receMsg[11];
    }
}
