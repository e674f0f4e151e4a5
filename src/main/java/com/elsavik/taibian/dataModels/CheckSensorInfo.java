/*
 * Holds one sensor's readings as display strings for a check list. copyFromResponseInfo turns a
 * decoded BLESensorResponseInfo into text in the units selected in SettingManager and marks
 * missing readings as "NA". Each formatter returns an empty string until psn is set. The convert
 * methods turn raw hex or int values into plain strings and do not use the unit settings.
 */
package com.elsavik.taibian.dataModels;

import android.text.TextUtils;

import com.elsavik.taibian.managers.SettingManager;
import com.elsavik.taibian.tools.CommonUtil;
import com.elsavik.taibian.tools.HexUtil;

public class CheckSensorInfo {
    public String itemId = "";
    public String psn = "";
    public String battery = "";
    public String bar = "";
    public String temperature = "";
    public String softVersion = "";
    public String hardVersion = "";
    public String index = "";
    public boolean checked;
    public float progress;
    public ErrorInfo errorInfo;

    /**
     * Clears only the reading text; itemId, checked, progress and errorInfo are kept.
     */
    public void resetValues() {
        psn = "";
        battery = "";
        bar = "";
        temperature = "";
        softVersion = "";
        hardVersion = "";
        index = "";
    }

    /**
     * Copies itemId and the text fields, but not checked, progress or errorInfo.
     */
    public void copyFromInfo(CheckSensorInfo info){
        this.itemId = info.itemId;
        this.psn = info.psn;
        this.battery = info.battery;
        this.bar = info.bar;
        this.temperature = info.temperature;
        this.softVersion = info.softVersion;
        this.hardVersion = info.hardVersion;
        this.index = info.index;
    }

    public void copyFromResponseInfo(BLESensorResponseInfo info) {
        // psn must be assigned first. The formatters below call isValidData, which checks
        // this.psn, so a null or empty PSN makes every one of them return "".
        this.psn = info.psn;
        this.battery = getVoltageString(info.sensorVolt);
        this.bar = getPressureString(info.sensorPress);
        this.temperature = getTemperatureString(info.sensorTemp);
        this.softVersion = String.format("%d", info.sensorBootVer);
        this.hardVersion = String.format("%d", info.HWVer);
        this.index = getClientIDString(info.clientID);

        // For the two-byte-version layout, the decimal versions set above are replaced by the hex
        // strings.
        if (info.isMCU2) {
            this.softVersion = info.sensorBootVer2;
            this.hardVersion = info.HWVer2;
        }
    }

    public String convertBar(String str) {
        long barValue = HexUtil.hex2Long(str);
        if (barValue == 0L)
            return "0";

        // The value is in hundredths, so 250 gives "2.5".
        String result = "" + (float) (barValue * 0.01);

        return result;
    }

    public String convertTemperature(String str) {
        long value = HexUtil.hex2Long(str);
        if (value == 0L)
            return "0";

        // Integer division drops the remainder before the +100 offset is removed, so 12500 gives
        // 125 - 100 = 25.
        long result = value / 100L - 100L;

        return result + "";
    }

    /**
     * Zero means no value and gives "". Any other value is in tenths, so 33 gives "3.3".
     */
    public String convertBattery(int value) {
        if (value == 0)
            return "";

        float batteryValue = (float) (value * 0.1);
        return batteryValue + "";
    }

    private boolean isValidData() {
        if (TextUtils.isEmpty(this.psn))
            return false;

        return true;
    }

    private String getPressureString(int pressureValue) {
        if (!isValidData())
            return "";

        // 65535, with both bytes 0xFF, marks no reading.
        if (pressureValue == 65535)
            return "NA";

        // The raw value is treated as kPa. 250 gives "2.5" in Bar, 250 / 6.895 = 36.26 gives
        // "36.3" in Psi, and "250" in Kpa. Any other unit string leaves the result null.
        String result = null;
        String bar = SettingManager.getInstance().current_menu_bar;
        if (bar.equals("Bar")) {
            float barValue = (float) (pressureValue * 0.01);
            result = String.format("%.1f", barValue);
        } else if (bar.equals("Psi")) {
            float barValue = (float) ((double) pressureValue / 6.895);
            result = String.format("%.1f", barValue);
        } else if (bar.equals("Kpa")) {
            result = String.format("%d", pressureValue);
        }

        return result;
    }

    private String getTemperatureString(int tempValue) {
        if (!isValidData())
            return "";

        // Adds the offset back to recover the raw value, which is then compared with the
        // no-reading markers 255 and 65535.
        int rawValue = tempValue + 100;
        if (rawValue == 255 || rawValue == 65535)
            return "NA";

        String result;
        String unit = SettingManager.getInstance().current_menu_temperature;
        if (unit.equals("℃")) {
            result = String.format("%d", tempValue);
        } else {
            // The cast truncates toward zero, so 21 °C gives 69.8, stored as 69.
            int fahrenheit = (int) (1.8 * tempValue + 32);
            result = String.format("%d", fahrenheit);
        }

        return result;
    }

    private String getVoltageString(float voltageValue) {
        if (!isValidData())
            return "";

        if (voltageValue == 255)
            return "NA";

        String result = String.format("%.1f", voltageValue);
        return result;
    }

    private String getClientIDString(String str) {
        // A random value from CommonUtil.getRandomNumber(100, 255) is prepended in hex after "0x",
        // so the same client ID yields a different string on each call. The whole string,
        // including the x, is upper-cased: seed text "c8" with ID "12ab" gives "0XC812AB".
        int seed = CommonUtil.getRandomNumber(100, 255);
        String str2 = HexUtil.int2HexZero(seed);

        str = String.format("0x%s%s", str2, str);

        return str.toUpperCase();
    }
}
