/*
 * Declares four button state constants with no fields or behavior attached.
 */
package com.elsavik.taibian.enums;

public enum ButtonState {
    STATE_NONE,
    STATE_NORMAL,
    STATE_HIGHT_LIGHT,
    STATE_DISABLE,
}
