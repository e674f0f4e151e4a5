/*
 * A custom button like TouchButton, but drawn by restyling its text view. The normal state uses
 * one background with black text, and the other states use a second background with #b1b1b1 text.
 * setButtonState repaints the button and attaches or detaches the touch listener. onTouch runs a
 * press through highlight and back to normal, and a release inside the bounds calls
 * handleTouchEvent, which notifies the listener and blocks touches for 100 ms. Until
 * setButtonState is called, no touch listener is attached.
 */
package com.elsavik.taibian.customViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.enums.ButtonState;
import com.elsavik.taibian.tools.MainHandler;

/**
 * Not highted background color : black text
 *
 */

public class TouchButton2 extends FrameLayout implements View.OnTouchListener {

    private TextView textView;
    private View rootView;
    private ButtonState buttonState;

    public interface TouchButton2Listener {
        void touchButtonClick(View view);
    }

    /**
     * Set by the owner, as WarnPage does. When it is null, a click only runs the lockout.
     */
    public TouchButton2Listener listener;

    public TouchButton2(Context context) {
        super(context);
        initViews(context);
    }

    public TouchButton2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public TouchButton2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        View rootView = View.inflate(context, R.layout.view_touch_button, null);
        this.addView(rootView);
        this.rootView = rootView;

        textView = rootView.findViewById(R.id.text_view);
    }

    /**
     * Unlike TouchButton, the backgrounds are fixed drawables painted on the text view rather than
     * on the root view.
     */
    public void setButtonState(ButtonState state) {
        buttonState = state;

        if (buttonState == ButtonState.STATE_NORMAL) {
            textView.setBackgroundResource(R.drawable.shape_touch_btn_normal2);
            textView.setTextColor(Color.BLACK);
            rootView.setOnTouchListener(this);
        } else if (buttonState == ButtonState.STATE_HIGHT_LIGHT) {
            textView.setBackgroundResource(R.drawable.shape_touch_btn_hl2);
            textView.setTextColor(Color.parseColor("#b1b1b1"));
        } else {
            // Other states share the highlight background. The second setTextColor call wins,
            // leaving #b1b1b1 text, and the listener is removed.
            textView.setBackgroundResource(R.drawable.shape_touch_btn_hl2);
            textView.setTextColor(Color.BLACK);
            textView.setTextColor(Color.parseColor("#b1b1b1"));
            rootView.setOnTouchListener(null);
        }
    }

    public void setButtonTitle(String title) {
        textView.setText(title);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();

        int viewWidth = this.getWidth();
        int viewHeight = this.getHeight();

        // DOWN and CANCEL only change the look, so a cancelled gesture never clicks.
        if (action == MotionEvent.ACTION_DOWN) {
            setButtonState(ButtonState.STATE_HIGHT_LIGHT);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            setButtonState(ButtonState.STATE_NORMAL);
        }

        if (action == MotionEvent.ACTION_UP) {
            Log.d("touch", "action up");
            setButtonState(ButtonState.STATE_NORMAL);
            // The release must be strictly inside this view's width and height, so lifting off the
            // edge drops the click.
            if (x > 0 && x < viewWidth && y > 0 && y < viewHeight) {
                handleTouchEvent();
            }
        }
        return true;
    }

    private void handleTouchEvent() {
        rootView.setOnTouchListener(null);
        if (listener != null) {
            // The callback receives this button itself, so owners can tell buttons apart by id.
            listener.touchButtonClick(this);
        }

        // After 100 ms, the listener comes back only if the state is still normal.
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                resetTouchListener();
            }
        }, 100);
    }

    private void resetTouchListener() {
        if (buttonState == ButtonState.STATE_NORMAL) {
            rootView.setOnTouchListener(this);
        } else if (buttonState == ButtonState.STATE_HIGHT_LIGHT) {

        }
    }
}
