/*
 * Plain data holder for one action-sheet row, with public fields only.
 */
package com.elsavik.taibian.dataModels;

public class ActionSheetItem {
    public String title;

    public int logoId;
    public int rightLogoId;

    public boolean checked;
    public boolean canSelected;
    public int textColorId;
}
