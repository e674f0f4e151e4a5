/*
 * Groups StatisticInfo entries under a time label; an empty list is created when the object is
 * constructed.
 */
package com.elsavik.taibian.dataModels;

import java.util.ArrayList;
import java.util.List;

public class GroupStatisticInfo {
    public String time;
    public List<StatisticInfo> items;

    public GroupStatisticInfo() {
        items = new ArrayList<>();
    }
}
