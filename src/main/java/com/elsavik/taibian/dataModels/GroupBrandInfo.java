/*
 * Groups brands under one first letter. The list is created on first access, so getItems never
 * returns null and returns the same list on every call.
 */
package com.elsavik.taibian.dataModels;

import java.util.ArrayList;
import java.util.List;

public class GroupBrandInfo
{
    public String firstLetter;
    private List<BrandInfo> items;

    public List<BrandInfo> getItems()
    {
        if (items == null)
        {
            items = new ArrayList<>();
        }
        return items;
    }
}
