/*
 * Classifies an integer device type: types 3 and 4 count as the 88 sensor, and every type except 0
 * and 1 supports multiple sensors.
 */
package com.elsavik.taibian.tools;

public class DeviceUtil {

    /**
     * 是否88型传感器
     */
    public static boolean isSensor88(int type) {
        return type == 4 || type == 3;
    }

    /**
     * 是否支持多传感器
     */
    public static boolean isSupportMultSensor(int type) {
        return (type != 0 && type != 1);
    }


}
