/*
 * Static helpers that turn second counts, millisecond durations and epoch timestamps into display
 * strings, and parse text back into a Date. Each call builds its own SimpleDateFormat, so it uses
 * the default locale and time zone.
 */
package com.elsavik.taibian.tools;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

    public static String getNewChatTime(Context context, long timesamp) {
        return "";
    }

    /**
     * Splits seconds into parts and shows mm:ss, adding hours once the value reaches an hour. For
     * example, 3725 gives hour 1, min (3725-3600)/60 = 2 and sec 5, so "01:02:05", while 125 gives
     * "02:05".
     */
    public static String timeStringByDuration(int duration) {
        int hour = duration / 3600;
        int min = (duration - hour * 3600) / 60;
        int sec = duration % 60;
        String hourT = null, minT = "00", secT = "00";
        if (hour > 0) {
            hourT = String.format("%02d", hour);
        }

        if (min > 0) {
            minT = String.format("%02d", min);
        }

        if (sec > 0) {
            secT = String.format("%02d", sec);
        }

        if (hourT != null) {
            return String.format("%s:%s:%s", hourT, minT, secT);
        }

        return String.format("%s:%s", minT, secT);
    }

    /**
     * Same split, but the hour part defaults to "00" and is always shown, so 125 gives "00:02:05".
     */
    public static String timeStringByDurationHour(int duration) {
        int hour = duration / 3600;
        int min = (duration - hour * 3600) / 60;
        int sec = duration % 60;
        String hourT = "00", minT = "00", secT = "00";
        if (hour > 0) {
            hourT = String.format("%02d", hour);
        }

        if (min > 0) {
            minT = String.format("%02d", min);
        }

        if (sec > 0) {
            secT = String.format("%02d", sec);
        }

        if (hourT != null) {
            return String.format("%s:%s:%s", hourT, minT, secT);
        }

        return String.format("%s:%s", minT, secT);
    }

    public static String getHourAndMin(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(new Date(time));
    }

    public static String getTime(long time, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(time));
    }

    public static String getYearTime(long time, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(time));
    }

    /**
     * Rounds milliseconds to whole seconds, so 65400 becomes round(65.4) = 65 and gives "1'5''".
     * Seconds are not zero-padded, and anything under 500 ms gives an empty string.
     */
    public static String getAudioDurationString(long duration){
        int total_duration = (int)(Math.round(duration * 0.001));
        String durationString = "";
        if (total_duration > 0) {
            int min = total_duration / 60;
            int sec = total_duration % 60;
            if (min > 0) {
                durationString = String.format("%d'%d''", min, sec);
            } else {
                durationString = String.format("%d''", sec);
            }
        }
        return durationString;
    }

    /**
     * A value with fewer than 13 decimal digits is taken as seconds and multiplied by 1000 to get
     * milliseconds. For example, a 10-digit value is scaled, while a 13-digit one is used as is.
     */
    public static String getAlramString(long durationValue) {
        String strDurationValue = "" + durationValue;
        if (strDurationValue.length() < 13) {
            durationValue = durationValue * 1000;
        }
        return getTime(durationValue, "HH:mm");
    }

    /**
     * Returns null when the text does not parse. An invalid pattern throws from the constructor,
     * which is outside the try.
     */
    public static Date getDate(String sTime, String pattern) {
        Date date = null;
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        try{
            date = sdf.parse(sTime);
        }catch (Exception e) {

        }
        return date;
    }

    /**
     * Uses a 24-hour clock in the device's default time zone.
     */
    public static String getFullTimeString(long utcLong) {
        return getTimeString(utcLong, "yyyy-MM-dd HH:mm:ss");
    }

    public static String getTimeString(long utcTime, String pattern) {
        Date nd = new Date(utcTime);
        SimpleDateFormat sdf=new SimpleDateFormat(pattern);
        return sdf.format(nd);
    }
}
