/*
 * Draws a circular progress ring: a full circle in normalColor with an arc in highlightColor on
 * top. The arc starts at 12 o'clock and sweeps clockwise by progress times 360 degrees. Geometry
 * is recomputed from the view size on every draw, and the progress and color setters trigger a
 * redraw.
 */
package com.elsavik.taibian.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elsavik.taibian.tools.Dimen;

public class ArcProgressView extends View {
    private Paint mPaint;

    private int normalColor = Color.parseColor("#CFCFCF");
    private int highlightColor = Color.parseColor("#008DE7");
    /**
     * Stroke width in pixels. It is also the inset from every edge, so the stroke is not clipped.
     */
    private int mCircleWidth = Dimen.dpToPixel(6.0F);

    private float progress;

    public ArcProgressView(Context context) {
        super(context);
        this.initViews(context);
    }

    public ArcProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public ArcProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews(context);
    }

    private void initViews(Context context) {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        // Round caps give the arc's two ends rounded tips.
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth((float)mCircleWidth);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The drawing depends on the view's size, so a layout change forces a redraw.
        if (changed) {
            this.invalidate();
        }

    }

    /**
     * 0 draws no arc and 1 draws a full ring. For example, 0.25 sweeps 90 degrees, from the top to
     * the right side.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        this.invalidate();
    }

    public void setLineWidth(int lineWidth) {
        // There is no invalidate here, so the new width appears at the next redraw.
        this.mCircleWidth = lineWidth;
        mPaint.setStrokeWidth((float)lineWidth);
    }

    public void setNormalColor(int v) {
        this.normalColor = v;
        this.invalidate();
    }

    public void setHighlightColor(int v) {
        this.highlightColor = v;
        this.invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int circleWidth = mCircleWidth;
        // Example for a 100×100 view with stroke 6: maxW = maxH = 88, radius 44, centre (50, 50).
        // The arc's rect spans 6 to 94 on both axes.
        int maxW = this.getWidth() - mCircleWidth * 2;
        int maxH = this.getHeight() - mCircleWidth * 2;
        int radius = maxW / 2;
        int cy = circleWidth + maxH / 2;
        RectF rectf = new RectF((float)mCircleWidth, (float)mCircleWidth, (float)(maxW + mCircleWidth), (float)(maxH + mCircleWidth));
        mPaint.setColor(normalColor);
        canvas.drawCircle((float)(circleWidth + radius), (float)cy, (float)radius, mPaint);
        mPaint.setColor(highlightColor);
        // -90 degrees is the top of the oval, and a positive sweep runs clockwise.
        canvas.drawArc(rectf, -90.0F, progress * 360.0F, false, mPaint);
    }
}
