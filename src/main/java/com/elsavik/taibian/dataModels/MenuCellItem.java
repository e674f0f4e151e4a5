/*
 * Plain menu cell data: an id, a title, and logo ids for the normal and selected states.
 */
package com.elsavik.taibian.dataModels;

public class MenuCellItem
{
    public int menuId;
    public String title;
    public int logoId;
    public int selectedLogoId;
}
