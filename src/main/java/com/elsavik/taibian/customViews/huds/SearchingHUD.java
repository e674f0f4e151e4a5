/*
 * Shows a full-screen overlay with a title and a cancel button on top of an Activity's decor view,
 * then removes it again with an animation. The static helpers look for an existing overlay among
 * the decor view's children, so showHUDWithTitle reuses one that is not hiding instead of stacking
 * a second. showWithTitle attaches the view, and the first changed layout pass then plays the
 * pop-in animation once. hideAnimation sets isHiding at once, which hides the overlay from the
 * lookup, and detaches it from the stored decor view when the animation ends.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elsavik.taibian.R;
import com.elsavik.taibian.tools.ContextVal;

public class SearchingHUD extends FrameLayout implements View.OnTouchListener, View.OnClickListener {

    private View cancelBtn;
    private View backgroundView;
    private View containerView;
    private TextView titleTV;

    /**
     * Guards the show animation so that a later layout change does not replay it.
     */
    private boolean isShow;
    /**
     * Set as soon as hiding starts, so getSearchingHUD skips an overlay that is on its way out and
     * a new one can be shown meanwhile.
     */
    private boolean isHiding;
    /**
     * Decor view this overlay was added to. Only showWithTitle sets it, and animationFinished
     * needs it to detach, so hiding assumes an earlier show.
     */
    private ViewGroup mainView;

    public SearchingHUDListener listener;

    public SearchingHUD(@NonNull Context context) {
        super(context);

        initViews(context);
    }

    public SearchingHUD(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public SearchingHUD(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    private void initViews(Context context) {

        backgroundView = new View(context);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        backgroundView.setBackgroundColor(getContext().getColor(R.color.black));
        backgroundView.setLayoutParams(lp);
        this.addView(backgroundView);
        // Consuming touches on the dimmed background keeps them from reaching the screen
        // underneath.
        backgroundView.setOnTouchListener(this);

        View containerView = View.inflate(context, R.layout.view_searching_hud, null);
        this.addView(containerView);

        this.containerView = containerView.findViewById(R.id.container_view);

        this.titleTV = containerView.findViewById(R.id.title_tv);

        this.cancelBtn = containerView.findViewById(R.id.cancel_btn);
        this.cancelBtn.setOnClickListener(this);

        // The overlay itself also swallows touches that land outside the background and the card.
        this.setOnTouchListener(this);
    }

    public void setTitle(String title) {
        this.titleTV.setText(title);
    }

    public void showWithTitle(String title) {
        // The window comes from the global context in ContextVal, not from the context this view
        // was built with. That context must be an Activity, or the cast fails.
        this.mainView = (ViewGroup) ((Activity) ContextVal.getContext()).getWindow().getDecorView();

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        this.setLayoutParams(lp);

        mainView.addView(this);

        this.setTitle(title);
    }

    private void showAnimation() {

        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(containerView,"scaleX",0,1);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(containerView,"scaleY",0,1);
        // The background fades from transparent to 30% opacity while the card scales from nothing
        // to full size.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(backgroundView, "alpha", 0, 0.3f);
        set.setInterpolator(new DecelerateInterpolator());

        set.playTogether(scaleXAnimator,scaleYAnimator,alphaAnimator);
        set.start();
    }

    public void hideAnimation() {

        isHiding = true;

        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(containerView,"scaleX",1,0);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(containerView,"scaleY",1,0);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(backgroundView, "alpha", 0.3f, 0);
        set.setInterpolator(new DecelerateInterpolator());

        set.playTogether(scaleXAnimator,scaleYAnimator,alphaAnimator);
        set.start();

        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(@NonNull Animator animation) {

            }

            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                animationFinished();
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {

            }

            @Override
            public void onAnimationRepeat(@NonNull Animator animation) {

            }
        });
    }

    private void animationFinished() {
        this.mainView.removeView(this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // changed is true on the first layout after attaching, when sizes are known and the
        // animation can start. isShow limits this to one run.
        if (changed) {
            if (!isShow) {
                isShow = true;
                showAnimation();
            }
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == this.cancelBtn.getId()) {
            // Hiding starts before the listener runs, so the callback sees an overlay already
            // marked as hiding.
            hideAnimation();

            if (listener != null) {
                listener.onCancelBtnClicked();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every event for both the background and the overlay.
        return true;
    }

    public interface SearchingHUDListener {
        void onCancelBtnClicked();
    }

    /**
     * Returns the first overlay among the decor view's direct children that is not being hidden,
     * or null when none is attached.
     */
    public static SearchingHUD getSearchingHUD(Context context) {
        ViewGroup mainView = (ViewGroup) ((Activity) context).getWindow().getDecorView();

        for (int i = 0; i < mainView.getChildCount(); i++) {
            View childView = mainView.getChildAt(i);

            if (childView instanceof SearchingHUD && !((SearchingHUD) childView).isHiding) {
                return (SearchingHUD)childView;
            }
        }

        return null;
    }

    public static SearchingHUD showHUDWithTitle(Context context, String title) {
        // Example: calling this with "A" and then with "B" returns the same overlay still showing
        // "A", because an existing overlay is returned without being retitled.
        SearchingHUD hud = getSearchingHUD(context);

        if (hud == null) {
            hud = new SearchingHUD(context);

            hud.showWithTitle(title);
        }

        return hud;
    }

    public static void hideSearchingHUD(Context context) {
        SearchingHUD hud = getSearchingHUD(context);

        if (hud != null) {
            // Only the first overlay that is not already hiding is dismissed.
            hud.hideAnimation();
        }
    }
}
