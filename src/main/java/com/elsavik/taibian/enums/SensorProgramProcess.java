package com.elsavik.taibian.enums;

/**
 * Steps of a sensor programming run. The first four are the step numbers the tool reports in
 * byte 9 of a 1103 reply; 0 means the row is untouched, 5 is the area check and 6 a failed write
 * (both read as raw numbers by the pages). The last three are set by the app only, so they sit
 * apart from every device step.
 */
public enum SensorProgramProcess {
    /**
     * Each code is compared with byte 9 of the reply, so these numbers must stay as the tool sends
     * them.
     */
    ProgramSearchSensor(1),
    ProgramPacific(2),
    ProgramReadSensorBootInfor(8),//get_sensor_info_failed_08
    ProgramWrittingID(10),
    /**
     * App-side steps start at 101, so no device step can ever match them.
     */
    ProgramCustomFailed(101),//app side
    ProgramFailedWithMsg(102),//app side
    ProgramUserCancel(103),//app side
    ;

    private final int code;

    SensorProgramProcess(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
