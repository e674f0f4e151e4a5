/*
 * Single callback receiving the index of a clicked menu button.
 */
package com.elsavik.taibian.interfaces;

public interface MenuClickListener {
    void menuBtnClick(int index);
}
