/*
 * A top navigation bar inflated from a layout. It holds a status-bar spacer sized to the status
 * bar height, a title, a left item, a replaceable right item and a divider line. Clicks on the
 * left and right items reach listener as leftButtonClick or rightButtonClick.
 */
package com.elsavik.taibian.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elsavik.taibian.R;
import com.elsavik.taibian.tools.Dimen;

public class CustomNavigationBar extends FrameLayout implements View.OnClickListener {
    public CustomNavigationBarListener listener;

    private TextView titleView;
    private View leftBarItem;
    private FrameLayout rightBarItem;
    private View barLine;
    /**
     * Holds the last value passed to setHiddenBarLine. Writing the field directly does not change
     * the line's visibility.
     */
    public boolean hiddenBarLine;

    @Override
    public void onClick(View view) {
        // The two checks are independent. Each compares the clicked view's id with an inflated
        // item's id.
        if (view.getId() == leftBarItem.getId()) {
            if (listener != null) {
                listener.leftButtonClick(view);
            }
        }
        if (view.getId() == rightBarItem.getId()) {
            if (listener != null) {
                listener.rightButtonClick(view);
            }
        }
    }

    public CustomNavigationBar(Context context) {
        super(context);
        this.initViews(context);
    }

    public CustomNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public CustomNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews(context);
    }

    private void initViews(Context context) {
        View rootView = View.inflate(context, R.layout.view_custom_navigation, null);
        this.addView(rootView);
        View statusBarView = rootView.findViewById(R.id.status_bar);
        int statusBarHeight = Dimen.getStatusBarHeight(context);
        // The cast requires the status bar view's parent in the inflated layout to be a
        // ConstraintLayout.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) statusBarView.getLayoutParams();
        layoutParams.height = statusBarHeight;
        statusBarView.setLayoutParams(layoutParams);
        this.barLine = rootView.findViewById(R.id.bar_line);
        this.titleView = (TextView) rootView.findViewById(R.id.navi_title);
        this.titleView.setOnClickListener(this);
        this.leftBarItem = rootView.findViewById(R.id.navi_left_item);
        this.leftBarItem.setOnClickListener(this);
        this.rightBarItem = (FrameLayout) rootView.findViewById(R.id.navi_right_item);
        this.rightBarItem.setOnClickListener(this);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setHiddenBarLine(boolean hiddenBarLine_) {
        hiddenBarLine = hiddenBarLine_;
        if (hiddenBarLine_) {
            // GONE also removes the line's space from the layout.
            barLine.setVisibility(View.GONE);
        } else {
            barLine.setVisibility(View.VISIBLE);
        }

    }


    public void setRightBarView(View barView) {
        if (rightBarItem != null) {
            // Removes any earlier custom view first, so the container holds only the newest one,
            // then makes the container visible.
            rightBarItem.removeAllViews();
            rightBarItem.addView(barView);
            rightBarItem.setVisibility(View.VISIBLE);
        }

    }

    public interface CustomNavigationBarListener {
        void leftButtonClick(View view);

        /**
         * The default does nothing, so implementers need only provide leftButtonClick.
         */
        default void rightButtonClick(View view) {
        }
    }
}
