/*
 * Holds app-wide constants: a timeout of 60000 ms and the names of notifications, each string
 * equal to its constant's name.
 */
package com.elsavik.taibian.tools;

public class Constants {

    public static final String kBuglyAppId = "YOUR_BUGLY_APP_ID";

    // 超时时间是60s
    public static final  int kTimeoutInterval = 60*1000;


    /**
     * Because each name equals its field name, the constant and its text identify the same
     * notification.
     */
    public static final String kBleDisconnectedNotification = "kBleDisconnectedNotification";

    // 选择OEM
    public static final String kChooseOEMNotification = "kChooseOEMNotification";
    // app打开或关闭
    public static final String kAppInOutNotification = "kAppInOutNotification";
    //程序列表更新
    public static final String kProgramDataUpdateNotification = "kProgramDataUpdateNotification";
    // KP5主菜单点击
    public static final String kPopupMenuSelectedNotification = "kPopupMenuSelectedNotification";
}
