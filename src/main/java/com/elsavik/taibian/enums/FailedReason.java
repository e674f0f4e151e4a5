/*
 * Five failure reason constants, plain values with no fields or methods.
 */
package com.elsavik.taibian.enums;

public enum FailedReason {
    REASON_NORMAL,
    REASON_NO_RESPONSE,
    REASON_DUPLICATE_ID,//编程ID在列表中重复
    REASON_REFUSE_NO_MATCH,//编程ID在车辆中不匹配
    REASON_REFUSE_OTHER,//其他车辆响应
}
