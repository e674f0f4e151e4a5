/*
 * Vertical list layout whose vertical scrolling a caller can switch off and back on at runtime
 * through a flag, leaving layout itself unchanged.
 */
package com.elsavik.taibian.customViews.layoutManagers;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Vertical list layout whose scrolling can be switched off.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    private boolean isScrollEnabled = true;

    public CustomLinearLayoutManager(Context context) {
        super(context);
    }

    public void setScrollEnabled(boolean flag) {
        this.isScrollEnabled = flag;
    }

    @Override
    public boolean canScrollVertically() {
        // Both must hold, so false blocks scrolling even where the base manager allows it, while
        // true leaves the choice to the base orientation check.
        return isScrollEnabled && super.canScrollVertically();
    }
}
