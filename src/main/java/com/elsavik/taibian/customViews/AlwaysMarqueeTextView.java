/*
 * A text view that always reports itself as focused, so its single-line marquee text keeps
 * scrolling without holding real focus.
 */
package com.elsavik.taibian.customViews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class AlwaysMarqueeTextView extends AppCompatTextView {
    public AlwaysMarqueeTextView(Context context) {
        super(context);
    }

    public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlwaysMarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * TextView runs its marquee only for a focused or selected view. Returning true keeps it
     * running while another view holds focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
