package com.elsavik.taibian.tools;

import java.util.Date;

public class DateUtil {

    /**
     * The date and time as "yyyy-MM-dd HH:mm:ss", the app's full time format.
     */
    public static String getTimeString(Date date) {
        // date must not be null. Only its epoch millis reach the formatter.
        return TimeUtil.getFullTimeString(date.getTime());
    }
}
