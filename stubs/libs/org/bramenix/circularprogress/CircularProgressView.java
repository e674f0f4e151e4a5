/*
 * Stand-in for org.bramenix.circularprogress.CircularProgressView of an outside circular-progress
 * library, which no registry here serves. An indeterminate spinner: an arc that turns, grows and
 * shrinks, taking the next colour of its sequence each round. It reads its attributes and defaults
 * through the committed org.bramenix.circularprogress.R (ids pinned by res/values/public.xml).
 */
package org.bramenix.circularprogress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class CircularProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private int[] colors;
    private int colorIndex;
    private int angleDuration;
    private int sweepDuration;
    private int minSweepAngle;

    private float rotation;
    // Where the tail of the arc stands, moved on by each shrink.
    private float tailOffset;
    private float phase;
    private ValueAnimator angleAnimator;
    private ValueAnimator sweepAnimator;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Resources res = getResources();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressView, defStyleAttr, 0);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(a.getDimension(R.styleable.CircularProgressView_borderWidth,
                res.getDimension(R.dimen.circular_default_border_width)));
        angleDuration = a.getInteger(R.styleable.CircularProgressView_angleAnimationDurationMillis,
                res.getInteger(R.integer.circular_default_angleAnimationDurationMillis));
        sweepDuration = a.getInteger(R.styleable.CircularProgressView_sweepAnimationDurationMillis,
                res.getInteger(R.integer.circular_default_sweepAnimationDuration));
        minSweepAngle = a.getInteger(R.styleable.CircularProgressView_minSweepAngle,
                res.getInteger(R.integer.circular_default_miniSweepAngle));
        TypedArray sequence = res.obtainTypedArray(a.getResourceId(R.styleable.CircularProgressView_colorSequence,
                R.array.circular_default_color_sequence));
        colors = new int[sequence.length()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = sequence.getColor(i, 0);
        }
        sequence.recycle();
        a.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == VISIBLE) {
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (isAttachedToWindow()) {
            if (getVisibility() == VISIBLE) {
                startAnimation();
            } else {
                stopAnimation();
            }
        }
    }

    private void startAnimation() {
        if (angleAnimator != null) {
            return;
        }
        angleAnimator = ValueAnimator.ofFloat(0, 360);
        angleAnimator.setDuration(angleDuration);
        angleAnimator.setInterpolator(new LinearInterpolator());
        angleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        angleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rotation = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        // 0..1 grows the arc from its tail, 1..2 shrinks it by moving the tail up to the head.
        sweepAnimator = ValueAnimator.ofFloat(0, 2);
        sweepAnimator.setDuration(sweepDuration * 2L);
        sweepAnimator.setRepeatCount(ValueAnimator.INFINITE);
        sweepAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        sweepAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                tailOffset = (tailOffset + sweepRange()) % 360;
                colorIndex = (colorIndex + 1) % colors.length;
            }
        });
        angleAnimator.start();
        sweepAnimator.start();
    }

    private void stopAnimation() {
        if (angleAnimator == null) {
            return;
        }
        angleAnimator.cancel();
        sweepAnimator.cancel();
        angleAnimator = null;
        sweepAnimator = null;
    }

    private float sweepRange() {
        return 360 - 2 * minSweepAngle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth() / 2;
        arcBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        float tail = tailOffset;
        float sweep;
        if (phase < 1) {
            sweep = minSweepAngle + sweepRange() * phase;
        } else {
            tail += sweepRange() * (phase - 1);
            sweep = minSweepAngle + sweepRange() * (2 - phase);
        }
        paint.setColor(colors[colorIndex]);
        canvas.drawArc(arcBounds, rotation + tail - 90, sweep, false, paint);
    }
}
