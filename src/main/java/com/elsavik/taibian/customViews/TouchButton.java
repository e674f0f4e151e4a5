/*
 * A custom button that inflates a one-text layout, paints one of three backgrounds by ButtonState,
 * and turns touches on its inner root view into click callbacks. setButtonState both repaints the
 * button and decides whether the touch listener is attached. onTouch moves the button through
 * highlight and back to normal during a press. handleTouchEvent notifies the listener and then
 * blocks touches for 100 ms, after which resetTouchListener re-attaches the listener.
 * setButtonState must be called once before touches do anything, because only it attaches the
 * listener.
 */
package com.elsavik.taibian.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.enums.ButtonState;
import com.elsavik.taibian.tools.MainHandler;

public class TouchButton extends FrameLayout implements View.OnTouchListener {

    private TextView textView;
    private View rootView;
    private ButtonState buttonState;
    /**
     * Background resources for each state. The setters below replace the normal and highlight
     * ones, and a new value only shows on the next setButtonState call.
     */
    private int normalResId = R.drawable.shape_touch_btn_hl;
    private int highlightResId = R.drawable.shape_touch_btn_hl;
    private int diableResId = R.drawable.shape_touch_btn_normal;

    public interface TouchButtonListener {
        void touchButtonClick(View view);
    }

    /**
     * Optional. When it is null, a click still runs the state changes and the 100 ms lockout but
     * notifies nobody.
     */
    public TouchButtonListener listener;

    public TouchButton(Context context) {
        super(context);
        initViews(context);
    }

    public TouchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public TouchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        View rootView = View.inflate(context, R.layout.view_touch_button, null);
        this.addView(rootView);
        this.rootView = rootView;

        textView = rootView.findViewById(R.id.text_view);
    }

    public void setNormalResId(int resId) {
        normalResId = resId;
    }

    public void setHighlightResId(int resId) {
        highlightResId = resId;
    }

    /**
     * Normal attaches this listener. Highlight keeps whatever listener is attached, so the current
     * gesture keeps arriving. Any other state detaches the listener, so touches are ignored.
     */
    public void setButtonState(ButtonState state) {
        buttonState = state;

        if (buttonState == ButtonState.STATE_NORMAL) {
            rootView.setBackgroundResource(normalResId);
            rootView.setOnTouchListener(this);
        } else if (buttonState == ButtonState.STATE_HIGHT_LIGHT) {
            rootView.setBackgroundResource(highlightResId);
        } else {
            rootView.setBackgroundResource(diableResId);
            rootView.setOnTouchListener(null);
        }
    }

    public void setButtonTitle(String title) {
        textView.setText(title);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // These coordinates are relative to the view that got the event, while the bounds below
        // come from this FrameLayout.
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();

        int viewWidth = this.getWidth();
        int viewHeight = this.getHeight();

        if (action == MotionEvent.ACTION_DOWN) {
            setButtonState(ButtonState.STATE_HIGHT_LIGHT);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            setButtonState(ButtonState.STATE_NORMAL);
        }

        if (action == MotionEvent.ACTION_UP) {
            Log.d("touch", "action up");
            // Going back to normal here re-attaches this listener; handleTouchEvent detaches it
            // again right away when the release counts as a click.
            setButtonState(ButtonState.STATE_NORMAL);
            // The bounds are strict. A release at x = -5 after dragging off, or exactly at x = 0,
            // restores the look but fires no click.
            if (x > 0 && x < viewWidth && y > 0 && y < viewHeight) {
                handleTouchEvent();
            }
        }
        // Consuming every event keeps MOVE and UP events coming after DOWN.
        return true;
    }

    private void handleTouchEvent() {
        // The listener is detached first so that repeat taps within the delay are dropped. The
        // callback may also change the state in the meantime.
        rootView.setOnTouchListener(null);
        if (listener != null) {
            listener.touchButtonClick(this);
        }

        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                resetTouchListener();
            }
        }, 100);
    }

    private void resetTouchListener() {
        // Only a button that is still normal gets its listener back. If the callback disabled the
        // button, the listener stays off.
        if (buttonState == ButtonState.STATE_NORMAL) {
            rootView.setOnTouchListener(this);
        } else if (buttonState == ButtonState.STATE_HIGHT_LIGHT) {

        }
    }
}
