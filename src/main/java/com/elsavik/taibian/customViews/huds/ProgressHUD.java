/*
 * Full-screen modal with a title, a percentage label and a horizontal bar that the caller drives
 * directly. show attaches it to the decor view of the Activity returned by ContextVal. The first
 * layout that changes bounds plays a pop-in of the card over a backdrop faded to 30% black. The
 * caller feeds setProgress a fraction and finally calls hideAnimation, which shrinks the card and
 * removes the HUD from the decor view when the animation ends.
 */
package com.elsavik.taibian.customViews.huds;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.tools.ContextVal;

public class ProgressHUD extends FrameLayout implements View.OnTouchListener {

    /**
     * Makes the pop-in run only once, even if the layout changes again later.
     */
    private boolean isShow;
    private View backgroundView;
    private View containerView;
    private TextView titleTV;
    private TextView progressTV;
    private View progressBar;
    private View progressFrontView;
    /**
     * Set in show and needed by animationFinished, so hideAnimation must not run before show.
     */
    private ViewGroup mainView;

    public ProgressHUD(Context context) {
        super(context);
        initViews(context);
    }

    public ProgressHUD(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ProgressHUD(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        backgroundView = new View(context);
        FrameLayout.LayoutParams backLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        backgroundView.setBackgroundColor(getContext().getColor(R.color.black));
        backgroundView.setLayoutParams(backLayoutParams);
        addView(backgroundView);
        backgroundView.setOnTouchListener(this);

        View container = View.inflate(context, R.layout.view_progress_hud, null);
        addView(container);
        containerView = container.findViewById(R.id.container_view);
        titleTV = (TextView) container.findViewById(R.id.tip_tv);
        progressTV = (TextView) container.findViewById(R.id.progress_tv);
        progressBar = container.findViewById(R.id.progress_bar);
        progressFrontView = container.findViewById(R.id.progress_front_view);

        this.setOnTouchListener(this);

    }

    public void setTitle(String title) {
        titleTV.setText(title);
    }

    /**
     * Takes a fraction from 0 to 1 and updates both the bar and the label. For 0.375 on a 200 px
     * track the front becomes 75 px and the label truncates 37.5 to 37%. A track that has not been
     * laid out yet has width 0, so the front stays empty until layout.
     */
    public void setProgress(float progressValue) {
        int progressWidth = (int) (progressBar.getWidth() * progressValue);
        ViewGroup.LayoutParams layoutParams = progressFrontView.getLayoutParams();
        layoutParams.width = progressWidth;
        progressFrontView.setLayoutParams(layoutParams);
        String progressStr = String.format("%d", (int) (progressValue * 100)) + "%";
        progressTV.setText(progressStr);
    }

    public void show() {
        Activity activity = (Activity) ContextVal.getContext();
        mainView = (ViewGroup) activity.getWindow().getDecorView();

        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainView.addView(this);
    }

    /**
     * Scales the card from nothing to full size while the backdrop fades from clear to 0.3 alpha,
     * all on a decelerating curve.
     */
    private void showAnimation() {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator xAnimator = ObjectAnimator.ofFloat(containerView, "scaleX", 0, 1.0F);
        ObjectAnimator yAnimator = ObjectAnimator.ofFloat(containerView, "scaleY", 0, 1.0F);
        ObjectAnimator alpharAnimator = ObjectAnimator.ofFloat(backgroundView, "alpha", 0, 0.3F);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(xAnimator, yAnimator, alpharAnimator);
        animatorSet.start();
    }

    public void hideAnimation() {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator xAnimator = ObjectAnimator.ofFloat(containerView, "scaleX", 1.0F, 0);
        ObjectAnimator yAnimator = ObjectAnimator.ofFloat(containerView, "scaleY", 1.0F, 0);
        ObjectAnimator alpharAnimator = ObjectAnimator.ofFloat(backgroundView, "alpha", 0.3F, 0);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(xAnimator, yAnimator, alpharAnimator);
        animatorSet.start();
        // The HUD is detached only after the shrink and fade finish.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animationFinished();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

        });
    }

    private void animationFinished() {
        mainView.removeView(this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            if (!isShow) {
                isShow = true;
                showAnimation();
            }
        }
    }

    /**
     * Consuming every touch keeps the screen underneath from reacting while the HUD is up.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return true;
    }
}
