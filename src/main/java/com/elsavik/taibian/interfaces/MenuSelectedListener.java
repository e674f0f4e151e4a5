/*
 * Callback receiving a selected menu entry's index together with its title.
 */
package com.elsavik.taibian.interfaces;

public interface MenuSelectedListener {

    void didSelectedAtIndex(int index, String title);
}
