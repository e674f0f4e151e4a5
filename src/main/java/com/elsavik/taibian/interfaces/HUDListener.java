/*
 * Single no-argument callback, onHUDDismissed, for implementers reacting to dismissal.
 */
package com.elsavik.taibian.interfaces;

public interface HUDListener {

    void onHUDDismissed();
}
