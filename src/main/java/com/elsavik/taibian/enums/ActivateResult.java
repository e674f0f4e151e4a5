package com.elsavik.taibian.enums;

/**
 * Result numbers of a 1101 activation reply (byte 13). ActivateUserCancel is set by the app only.
 */
public enum ActivateResult {
    ActivateSuccess(1),
    ActivateFaild(2),
    ActivateDouble(3),
    /**
     * Kept well above the reply numbers 1 to 3, so it can never equal one.
     */
    ActivateUserCancel(100),//app side
    ;

    private final int code;

    ActivateResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
