/*
 * Callback receiving a selected cell's group position and its position.
 */
package com.elsavik.taibian.interfaces;

public interface GroupedCellSelectedListener {
    void didSelectedWithGroupPosition(int groupPosition,int position);
}
