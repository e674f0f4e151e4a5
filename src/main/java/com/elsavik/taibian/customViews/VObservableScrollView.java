package com.elsavik.taibian.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that passes scroll position changes to one listener and never intercepts child
 * touches.
 */
public class VObservableScrollView extends ScrollView {

    /**
     * Listener that will receive events when the ScrollView scrolls.
     */
    public static interface OnScollChangedListener {
        /**
         * Called when the ScrollView's scroll position changes.
         *
         * @param scrollView the ScrollView
         * @param x          the new X position of the ScrollView
         * @param y          the new Y position of the ScrollView
         * @param oldx       the old X position of the ScrollView
         * @param oldy       the old Y position of the ScrollView
         */
        public abstract void onScrollChanged(VObservableScrollView scrollView,
                                             int x, int y, int oldx, int oldy);
    }
    /**
     * None of these four fields is read or written inside this class.
     */
    private float xDistance, yDistance, xLast, yLast;
    private OnScollChangedListener onScollChangedListener = null;

    public VObservableScrollView(Context context) {
        super(context);
    }

    public VObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VObservableScrollView(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set the listener that will receive notifications every time the
     * ScrollView scrolls.
     *
     * @param l the scroll listener
     */
    public void setOnScollChangedListener(OnScollChangedListener l) {
        onScollChangedListener = l;
    }

    /**
     * The superclass runs first so its own scroll work is done before the listener is called; a
     * null listener simply skips the call.
     */
    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (null != onScollChangedListener) {
            onScollChangedListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    /**
     * Always false, so touch events go on to the children first; the view then scrolls only from
     * touches the children do not consume.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

}
