/*
 * Holds the live state of one activation slot: display strings, raw sensor readings and the tire
 * state. updateWithActivateResponseInfo copies a parsed activation reply into these fields. The
 * string getters then format the raw readings in the units chosen in SettingManager. Until id has
 * been set by a successful reply, the getters return empty strings, because a non-empty id is
 * their validity test.
 */
package com.elsavik.taibian.dataModels;

import android.content.Context;

import com.elsavik.taibian.R;
import com.elsavik.taibian.enums.ActivateResult;
import com.elsavik.taibian.enums.FailedReason;
import com.elsavik.taibian.enums.ProgrammingStep;
import com.elsavik.taibian.enums.TireState;
import com.elsavik.taibian.managers.CmdsManager;
import com.elsavik.taibian.managers.SettingManager;
import com.elsavik.taibian.tools.ContextVal;

public class ActivationInfo {

    public boolean checked;
    public boolean isH;
    public String title = "";
    public String id = "";
    public String bar = "";
    public String hz = "";
    public String temperature = "";
    public String battery = "";
    public ErrorInfo errorInfo;

    public float progress;

    public int result;
    public int itemId;

    public int activateResult;
    public boolean isActivating;
    public TireState tireState = TireState.TIRE_STATE_NORMAL;

    public int pressureValue;
    public int temperatureValue;
    public int voltageValue;
    public boolean isFirstIndex;
    public boolean isLastIndex;

    public FailedReason failedReason = FailedReason.REASON_NORMAL;

    public String activeId = "";

    public int sensorProgramProcess;

    public ProgrammingStep programmingStep = ProgrammingStep.STEP_NONE;

    public String errMsg = "";

    public ActivationInfo() {
        resetValues();
    }

    /**
     * Clears only the display strings, errorInfo, progress and tireState; the raw readings,
     * activateResult and the flags keep their values.
     */
    public void resetValues() {
        id = "";
        bar = "";
        hz = "";
        temperature = "";
        battery = "";
        errorInfo = null;
        progress = 0;
        tireState = TireState.TIRE_STATE_NORMAL;
    }

    /**
     * Results other than the three known codes leave tireState as it was. id changes only on
     * success, but the readings are copied for every result, so after a failure they are stored
     * yet hidden unless an earlier success left id set.
     */
    public void updateWithActivateResponseInfo(BLEActivateResponseInfo activateResponseInfo, int offsetLen) {
        isActivating = false;
        activateResult = activateResponseInfo.result;
        if (activateResult == ActivateResult.ActivateSuccess.getCode()) {
            tireState = TireState.TIRE_STATE_SUCCESS;
            id = CmdsManager.getInstance().getIdStringWithLen(activateResponseInfo.sensorId, offsetLen);
        } else if (activateResult == ActivateResult.ActivateFaild.getCode()) {
            tireState = TireState.TIRE_STATE_FAILED;
        } else if (activateResult == ActivateResult.ActivateDouble.getCode()) {
            tireState = TireState.TIRE_STATE_Double;
        }

        pressureValue = activateResponseInfo.pressure;
        temperatureValue = activateResponseInfo.temperature;
        voltageValue = activateResponseInfo.voltage;
    }

    private boolean isValidData() {
        if (id.length() > 0) {
            return true;
        }

        return false;
    }

    public String getPressureString() {
        if (!isValidData()) {
            return "";
        }

        // 65535 is shown as NA. Otherwise the raw kPa value is scaled: 250 gives "2.5" in Bar,
        // "36.3" in Psi (250 / 6.895 = 36.26) and "250" in Kpa. Any other unit setting leaves the
        // result null.
        if (pressureValue == 65535) {
            return "NA";
        }

        String bar = SettingManager.getInstance().getBar();
        String pressString = null;
        if (bar.equals("Bar")) {
            float pressure = pressureValue * 0.01f;
            pressString = String.format("%.1f", pressure);
        } else if (bar.equals("Psi")) {
            float pressure = pressureValue / 6.895f;
            pressString = String.format("%.1f", pressure);
        } else if (bar.equals("Kpa")) {
            pressString = String.format("%d", pressureValue);
        }
        return pressString;
    }

    public String getTemperatureString() {
        if (!isValidData()) {
            return "";
        }

        if (temperatureValue == 255) {
            return "NA";
        }

        // The raw value carries a 55 offset: raw 80 is 25 ℃, which is shown as "77" in Fahrenheit
        // after the int cast truncates toward zero.
        int value = temperatureValue - 55;
        String unit = SettingManager.getInstance().getTemperature();
        if (unit.equals("℃")) {
            return String.format("%d", value);
        } else {
            int fValue = (int) (value * 1.8 + 32);
            return String.format("%d", fValue);
        }

    }

    public String getVoltageString() {
        if (!isValidData()) {
            return "";
        }

        if (voltageValue == 255) {
            return "NA";
        }

        Context context = ContextVal.getContext();
        // Only 1 maps to the normal text; every other value except 255 shows low battery.
        if (voltageValue == 1) {
            return context.getString(R.string.normal);
        } else {
            return context.getString(R.string.low_battery);
        }
    }
}
