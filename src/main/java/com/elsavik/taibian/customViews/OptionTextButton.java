/*
 * Shows a title and a disclosure image on a background that switches between normal and selected
 * shapes, and reports taps to an OptionTextButtonListener. A tap reaches the listener in one of
 * two ways: a click on the image, or a press on the whole row that is released inside this view's
 * bounds. The row only starts handling touches once setButtonState is called with STATE_NORMAL,
 * and any state other than normal or highlighted detaches that handling again.
 */
package com.elsavik.taibian.customViews;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.enums.ButtonState;

public class OptionTextButton extends FrameLayout implements View.OnTouchListener, View.OnClickListener{
    //界面相关变量
    private View rootView;
    private TextView textView;
    private ImageView logoView;
    private ButtonState buttonState;

    //自定义变量
    public OptionTextButtonListener listener;
    private boolean isRotated;

    @Override
    public void onClick(View v) {
        if(v.getId() == logoView.getId()){
            if(listener != null){
                listener.optionTextButtonClick(this);
            }
        }
    }

    public interface OptionTextButtonListener{
        void optionTextButtonClick(View v);
    }

    public OptionTextButton(Context context) {
        super(context);
        initViews(context);
    }

    public OptionTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public OptionTextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context){
        // The layout is inflated without a parent and then added, so it becomes this view's child;
        // rootView carries the background and the touch listener.
        View v = View.inflate(context, R.layout.option_text_button, null);
        addView(v);
        rootView = v;
        textView = v.findViewById(R.id.text_tv);
        logoView = v.findViewById(R.id.disclosure_iv);
        logoView.setOnClickListener(this);
    }

    /**
     * Highlighted only swaps the background and leaves the touch listener in place, so a press in
     * progress still gets its move and up events; normal attaches the listener and every other
     * state removes it.
     */
    public void setButtonState(ButtonState state){
        buttonState = state;
        if(buttonState == ButtonState.STATE_NORMAL){
            rootView.setBackgroundResource(R.drawable.shape_option_normal);
            rootView.setOnTouchListener(this);
        }else if(buttonState == ButtonState.STATE_HIGHT_LIGHT){
            rootView.setBackgroundResource(R.drawable.shape_option_selected);
        }else{
            rootView.setBackgroundResource(R.drawable.shape_option_selected);
            rootView.setOnTouchListener(null);
        }
    }

    public void setTitle(String sTitle){
        textView.setText(sTitle);
    }

    /**
     * Returns true for every event so the whole gesture stays here and ACTION_UP arrives. Down
     * highlights the row, cancel restores normal, and up restores normal and fires the listener
     * only when the release point is strictly inside this view: with width 200 and height 60, an
     * up at x 120, y 30 fires, while x 250 or x 0 does not.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        Log.d("touch",x + "");
        Log.d("touch", y + "");
        int width = getWidth();
        int height = getHeight();

        if(action == MotionEvent.ACTION_DOWN){
            setButtonState(ButtonState.STATE_HIGHT_LIGHT);
        }else if(action == MotionEvent.ACTION_CANCEL){
            setButtonState(ButtonState.STATE_NORMAL);
        }

        if(action == MotionEvent.ACTION_UP){
            Log.d("touch","action up");
            setButtonState(ButtonState.STATE_NORMAL);
            if(x > 0 && x < width && y > 0 && y < height){
                if (listener != null){
                    listener.optionTextButtonClick(this);
                }
            }
        }

        return true;
    }

    /**
     * Each call animates from a fixed start angle, 0 to 90 when true and 90 to 0 when false,
     * whatever the image's current rotation is.
     */
    public void setRotated(boolean b){
        isRotated = b;
        if(b){
            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(logoView, "rotation", 0.0f, 90.0f);
            animatorSet.setInterpolator(new DecelerateInterpolator());
            animatorSet.playTogether(rotationAnimator);
            animatorSet.start();
        }else{
            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(logoView, "rotation", 90.0f, 0.0f);
            animatorSet.setInterpolator(new DecelerateInterpolator());
            animatorSet.playTogether(rotationAnimator);
            animatorSet.start();

        }
    }
}
