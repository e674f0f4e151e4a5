package com.elsavik.taibian.customViews.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Full-window dialog whose content sits at the bottom: a tap on the container outside the
 * content closes it, and the content can be dragged down to close it. Subclasses set container
 * and contentView, then call setupTouch.
 */
public class BottomBaseDialog extends Dialog {

    protected View container;
    protected View contentView;

    public BottomBaseDialog(@NonNull Context context) {
        super(context);
    }

    public BottomBaseDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected BottomBaseDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Both container and contentView must be set before this is called. The content's listener
     * claims every touch, so touches on the content are not passed on to the views behind it.
     */
    protected void setupTouch() {
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        contentView.setOnTouchListener(new View.OnTouchListener() {
            private float downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Computed before ACTION_DOWN sets downY, so the value is only used on later
                // events. Clamped at 0, so dragging up never lifts the content above its resting
                // place.
                float offset = Math.max(0, event.getRawY() - downY);
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    downY = event.getRawY();
                } else if (action == MotionEvent.ACTION_MOVE) {
                    v.setTranslationY(offset);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // Dragged down more than 40% of its height closes it, otherwise it pans back.
                    if (offset > v.getHeight() * 0.4f) {
                        dismiss();
                    } else {
                        // The animation starts by itself on the next frame, so no start() call is
                        // needed.
                        v.animate().translationY(0).setDuration(250);
                    }
                }
                // Returning true keeps the rest of the gesture, so MOVE, UP and CANCEL all come
                // here.
                return true;
            }
        });
    }
}
