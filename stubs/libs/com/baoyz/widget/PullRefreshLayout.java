/*
 * Stand-in for com.baoyz.widget.PullRefreshLayout of the outside library android-PullRefreshLayout
 * (baoyz), which no registry here serves. It hands the work on to androidx SwipeRefreshLayout:
 * a pull down on the list child calls the refresh listener, setRefreshing stops the spinner.
 */
package com.baoyz.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Unlike the library, which draws its own refresh styles, this shows SwipeRefreshLayout's spinner.
 */
public class PullRefreshLayout extends SwipeRefreshLayout {

    public PullRefreshLayout(Context context) {
        super(context);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
    }
}
