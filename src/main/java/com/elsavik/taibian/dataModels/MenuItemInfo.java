/*
 * Plain data for a checkable menu item, whose showLine flag defaults to true.
 */
package com.elsavik.taibian.dataModels;

public class MenuItemInfo
{
    public boolean checked;
    public String title;
    public String id;
    public boolean showLine = true;
}
