/*
 * Text button with a progress indicator, built by inflating a layout into this frame. Its
 * background and text color follow a ButtonState. Touches are handled on the inflated root child
 * rather than on this layout, and only while the state is normal. A release inside the bounds
 * fires the click listener, then touch handling pauses for 100 ms. startLoading and stopLoading
 * switch between the disabled and normal states while replacing the title.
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

public class LoadingButton extends FrameLayout implements View.OnTouchListener {
    private View rootView;
    private View progressView;
    private TextView textView;
    /**
     * Null until the first setButtonState call, so a new button takes no touches until it is set
     * to normal.
     */
    private ButtonState buttonState;

    public LoadingButtonListener listener;

    public LoadingButton(Context context) {
        super(context);
        initViews(context);
    }
    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }
    public LoadingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * The inflated child becomes rootView. The background and the touch listener are applied to it
     * rather than to this FrameLayout.
     */
    private void initViews(Context context) {
        View v = inflate(context, R.layout.view_loading_button_view, null);
        addView(v);
        rootView = v;
        progressView = v.findViewById(R.id.progress_bar);
        textView = (TextView)v.findViewById(R.id.text_view);
    }

    /**
     * There is no same-state check here, so each call reapplies the drawable and color. Any state
     * other than normal or highlight gets the highlight background, gray #b1b1b1 text and no touch
     * listener.
     */
    public void setButtonState(ButtonState buttonState) {
        this.buttonState = buttonState;
        if (buttonState == ButtonState.STATE_NORMAL) {
            rootView.setBackgroundResource(R.drawable.shape_touch_btn_normal2);
            textView.setTextColor(Color.BLACK);
            rootView.setOnTouchListener(this);
        } else if (buttonState == ButtonState.STATE_HIGHT_LIGHT) {
            rootView.setBackgroundResource(R.drawable.shape_touch_btn_hl2);
            textView.setTextColor(Color.parseColor("#b1b1b1"));
        } else {
            rootView.setBackgroundResource(R.drawable.shape_touch_btn_hl2);
            textView.setTextColor(Color.BLACK);
            textView.setTextColor(Color.parseColor("#b1b1b1"));
            rootView.setOnTouchListener(null);
        }

    }

    public void setButtonTitle(String str) {
        textView.setText(str);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        final int action = event.getAction();

        float touchX = event.getX();
        float touchY = event.getY();

        int width, height;
        width = getWidth();
        height = getHeight();

        if (action == MotionEvent.ACTION_DOWN) {
            setButtonState(ButtonState.STATE_HIGHT_LIGHT);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            setButtonState(ButtonState.STATE_NORMAL);
        }

        if (action == MotionEvent.ACTION_UP) {
            Log.d("touch", "action up");
            // Setting normal re-attaches the listener, and handleTouchEvent then removes it again,
            // so the click itself always runs with touches off.
            setButtonState(ButtonState.STATE_NORMAL);

            // The release must land strictly inside this layout's bounds. With width 200 and
            // height 50, (150, 30) clicks, but (150, 50) and (-1, 30) do not.
            if ( touchX > 0 && touchX < width && touchY > 0 && touchY < height) {
                //fire click event
                handleTouchEvent();
            }
        }

        return true;
    }


    private void handleTouchEvent() {
        rootView.setOnTouchListener(null);
        //fire click event
        if (listener != null) {
            listener.touchButtonClick(this);
        }

        //delay reset the rootView's touch listener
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
        }
    }


    public void startLoading(String title) {
        setButtonState(ButtonState.STATE_DISABLE);
        textView.setText(title);
    }

    public void stopLoading(String title) {
        setButtonState(ButtonState.STATE_NORMAL);
        textView.setText(title);
    }


    public interface LoadingButtonListener {
        public void touchButtonClick(View v);
    }

}
