/*
 * Draws a ring: a full circle in the normal colour as a track, then an arc in the highlight colour
 * that starts at the top and sweeps clockwise by a fraction of a full turn. Callers set that
 * fraction with setProgress, and the progress and colour setters each request a redraw.
 */
package com.elsavik.taibian.customViews.huds;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elsavik.taibian.tools.Dimen;

public class ArcView extends View {

    private int normalColor = Color.parseColor("#EDEDED");
    private int highlightColor = Color.parseColor("#ffffff");
    private int mCircleWidth = Dimen.dpToPixel(3);
    /**
     * Shared stroke paint; draw switches its colour between the track and the arc on every pass.
     */
    private Paint mPaint;

    private float progress;

    public ArcView(Context context) {
        super(context);
        initViews(context);
    }

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ArcView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mCircleWidth);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            invalidate();
        }
    }

    public void setProgress(float pro) {
        this.progress = pro;
        invalidate();
    }

    /**
     * Updates both the inset that draw uses and the stroke width; no redraw is requested here, so
     * the new width shows on the next draw.
     */
    public void setLineWidth(int width) {
        this.mCircleWidth = width;
        mPaint.setStrokeWidth(width);
    }

    public void setNormalColor(int color) {
        this.normalColor = color;
        invalidate();
    }

    public void setHighlightColor(int color) {
        this.highlightColor = color;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int lineThick = mCircleWidth;

        // Insets the ring by one stroke width on each side so the stroke stays inside the view.
        // For a 100x100 view with a 3 px stroke: width and height 94, radius 47, centre (50, 50),
        // rect from (3, 3) to (97, 97).
        int width = getWidth() - 2 * lineThick;
        int height = getHeight() - 2 * lineThick;

        int radius = width / 2;
        int centerX = radius + lineThick;
        int centerY = height / 2 + lineThick;

        RectF rect = new RectF(lineThick, lineThick, width + lineThick, height + lineThick);

        mPaint.setColor(normalColor);
        canvas.drawCircle(centerX, centerY, radius, mPaint);

        mPaint.setColor(highlightColor);
        // -90 degrees is twelve o'clock; a progress of 0.25 sweeps 90 degrees to three o'clock,
        // and 1 closes the ring.
        canvas.drawArc(rect, -90, progress * 360, false, mPaint);
    }

}
