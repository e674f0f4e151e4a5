package com.elsavik.taibian.enums;

/**
 * Result numbers of a 1103 programming reply (byte 10). None is 0, which a row holds before any
 * reply. Result 3 at step 1 and result 7 at step 8 mean mixed sensor types and are tested as raw
 * numbers, so they are not used here.
 */
public enum ProgramResult {
    /**
     * Codes 3 and 7 are skipped because those mixed-sensor results are read as raw numbers.
     */
    ProgramSuccess(1),//step in progress, percent valid; handshake ok
    ProgramComplete(2),
    ProgramFaild(4),
    UserCancer(5),
    NotFindFile(6),//config_file_error_06
    MultiArea(9),
    ;

    private final int code;

    ProgramResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
