/*
 * Enumerates four auto states: none, programming, success, failed; no fields.
 */
package com.elsavik.taibian.enums;

public enum AutoState {
    AutoState_None,
    AutoState_Programing,
    AutoState_Success,
    AutoState_Failed,
}
