/*
 * Three callbacks; only checkClient returns a value, a boolean answer.
 */
package com.elsavik.taibian.interfaces;

public interface HomeMainListener {
    void onMarketChange();

    void onProgramDataRequest();

    boolean checkClient();
}
