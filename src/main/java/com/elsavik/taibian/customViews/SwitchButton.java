package com.elsavik.taibian.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.SwitchCompat;

/**
 * On/off switch. The listener hears only the user's toggles (a tap or a drag), with the new state
 * already set; setChecked from code does not call it.
 */
public class SwitchButton extends SwitchCompat {

    public SwitchButtonListener listener;

    /**
     * True only while a call from toggle or onTouchEvent is running.
     */
    private boolean isUserAction;

    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void toggle() {
        // super.toggle ends in setChecked, which sees the flag set.
        isUserAction = true;
        super.toggle();
        isUserAction = false;
    }

    /**
     * A drag ends in setChecked inside the touch handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        isUserAction = true;
        boolean handled = super.onTouchEvent(event);
        // Reset afterwards, so later calls from code stay silent.
        isUserAction = false;
        return handled;
    }

    @Override
    public void setChecked(boolean checked) {
        // Taken before super.setChecked changes isChecked.
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        // Setting the same state again during a tap does not call the listener.
        if (isUserAction && changed && listener != null) {
            listener.onSwitchButtonChangeState(this);
        }
    }

    public interface SwitchButtonListener {
        void onSwitchButtonChangeState(SwitchButton button);
    }
}
