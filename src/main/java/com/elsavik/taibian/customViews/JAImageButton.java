/*
 * Image button that swaps its background drawable by state and reports presses and clicks through
 * two optional listeners. Callers assign the three drawable ids, then call setButtonState.
 * Entering the normal state makes the button its own touch listener. From then on, onTouch
 * highlights the button on press and returns it to normal on release or cancel. The click callback
 * fires only for a release inside the view's height.
 */
package com.elsavik.taibian.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.elsavik.taibian.enums.ButtonState;

public class JAImageButton extends AppCompatImageView implements View.OnTouchListener{

    public JAImageButtonListener listener;
    public JAImageButtonPressListener pressListener;
    /**
     * Starting at STATE_NONE means the first setButtonState call with any other state passes the
     * change check and takes effect.
     */
    private ButtonState buttonState = ButtonState.STATE_NONE;
    /**
     * Drawable resource ids for the three states. Left at 0, setBackgroundResource clears the
     * background instead of showing an image.
     */
    public int normalImgId = 0;
    public int highlightImgId = 0;
    public int disableImgId = 0;


    public JAImageButton(Context context) {
        super(context);
    }
    public JAImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public JAImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Does nothing when the state is unchanged. The touch listener is attached only on the way
     * into normal. Highlight keeps whatever listener is set, and every other state removes it, so
     * a disabled button ignores touches until it is set to normal again.
     */
    public void setButtonState(ButtonState _buttonState) {
        if (buttonState != _buttonState) {
            buttonState = _buttonState;
            if (buttonState == ButtonState.STATE_NORMAL) {
                setBackgroundResource(normalImgId);
                setOnTouchListener(this);
            } else if (buttonState == ButtonState.STATE_HIGHT_LIGHT) {
                setBackgroundResource(highlightImgId);
            } else {
                setBackgroundResource(disableImgId);
                setOnTouchListener(null);
            }
        }

    }

    public ButtonState getButtonState() {
        return this.buttonState;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();

        float touchX = event.getX();
        float touchY = event.getY();

        Log.d("touch", "" + touchX);
        Log.d("touch", "" + touchY);

        int width, height;
        width = getWidth();
        height = getHeight();

        // onTouch returns true for every event, so after ACTION_DOWN this view keeps receiving the
        // later UP or CANCEL of the same gesture.
        if (action == MotionEvent.ACTION_DOWN) {
            setButtonState(ButtonState.STATE_HIGHT_LIGHT);
            if (pressListener != null) {
                pressListener.touchButtonPress(this);
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            setButtonState(ButtonState.STATE_NORMAL);
        }

        if (action == MotionEvent.ACTION_UP) {
            Log.d("touch", "action up");
            setButtonState(ButtonState.STATE_NORMAL);
            // Only the vertical position is tested. With height 100, a release at y 50 fires the
            // click, while y 120 or y -5 (finger dragged off) does not.
            if ( touchY > 0 && touchY < height) {
                //fire click event
                if (listener != null) {
                    listener.touchButtonClick(this);
                }
            }
        }
        return true;

    }
    public interface JAImageButtonListener {
        public void touchButtonClick(View v);
    }

    public interface JAImageButtonPressListener {
        public void touchButtonPress(View v);
    }

}
