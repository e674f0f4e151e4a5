/*
 * Page shell that passes all three standard view constructors to JABasePage and adds no content or
 * behaviour of its own.
 */
package com.elsavik.taibian.customViews.programViews;

import android.content.Context;
import android.util.AttributeSet;

public class SupportPage extends JABasePage {
    public SupportPage(Context context) {
        super(context);
    }

    public SupportPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SupportPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
