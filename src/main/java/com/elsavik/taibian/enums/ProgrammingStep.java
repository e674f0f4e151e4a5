/*
 * Nine programming step constants, from STEP_NONE through STEP_SEND_CONFIRM_SUCCESS, no fields.
 */
package com.elsavik.taibian.enums;

public enum ProgrammingStep {
    STEP_NONE,
    STEP_SEND_REQUEST,
    STEP_SEND_INFO,
    STEP_SEND_DATA,
    STEP_SEND_PROGRESS,
    STEP_SEND_SUCCESS,
    STEP_SEND_FAILED,
    STEP_SEND_USER_CANCEL,
    STEP_SEND_CONFIRM_SUCCESS,
}
