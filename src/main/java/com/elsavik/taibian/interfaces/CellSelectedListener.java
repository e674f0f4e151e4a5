/*
 * Callback receiving the index of a selected cell from its caller.
 */
package com.elsavik.taibian.interfaces;

public interface CellSelectedListener {

    void didSelectedAtIndex(int index);
}
