/*
 * Five tire state constants, plain values with no fields or methods.
 */
package com.elsavik.taibian.enums;

public enum TireState {
    TIRE_STATE_NORMAL,//正在编程中，未结束状态
    TIRE_STATE_SUCCESS,
    TIRE_STATE_FAILED,
    TIRE_STATE_Double,
    TIRE_STATE_USER_CANCEL,
}
