package com.elsavik.taibian.enums;

/**
 * Ids of the home popup menu rows (MenuCellItem.menuId).
 */
public enum HomePopupMenuId {
    /**
     * Codes run 1 to 6 in row order from the top. Tests tap a row at a position worked out from
     * its code.
     */
    MenuIdBluetooth(1),
    MenuIdUpdate(2),
    MenuIdCheck(3),
    MenuIdSetting(4),
    MenuIdHelp(5),
    MenuIdAbout(6),
    ;

    private final int code;

    HomePopupMenuId(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
