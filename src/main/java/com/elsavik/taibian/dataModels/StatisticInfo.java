/*
 * Holds one statistics record with vehicle, OEM, device and version details plus submit and
 * selection flags, and formats its timestamp for display.
 */
package com.elsavik.taibian.dataModels;

import com.elsavik.taibian.tools.TimeUtil;

public class  StatisticInfo {
    public String car_code = "";
    public String oem = "";
    public String time = "";
    public int isOEM;

    public String title1 = "";
    public String title2 = "";

    public String sn = "";
    public String mcuVer = "";
    public String dataVer = "";
    public String appVer = "";
    public String market = "";

    public int sensorHw;

    public int handel_mode = 4;

    public String itemId = "";

    public int isSubmit;
    public int idwm = 0;

    public boolean checked;
    public String idString = "";
    public long timeStamp;
    /**
     * Formats timeStamp with a year-month-day pattern only, so records from the same day show the
     * same string.
     */
    public String getTimeString()
    {
        return TimeUtil.getTimeString(timeStamp, "yyyy-MM-dd");
    }
}
