/*
 * A table-style row with a checked state and touch highlighting, built on a title and a disclosure
 * indicator found among its layout children. The child views are looked up lazily on the first
 * setter call, which also attaches the touch listener. A touch highlights the row, and a release
 * inside its bounds sends the row's tag to cellLisenter.
 */
package com.elsavik.taibian.customViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elsavik.taibian.R;

public class CommonCell extends ConstraintLayout implements View.OnTouchListener {
    /**
     * Receives this cell's getTag() when a tap completes. If it is null, taps only change the
     * highlighting.
     */
    public CommonCellLisenter cellLisenter;

    private TextView titleTV;
    private View disclosureIV;
    private boolean checked;


    public CommonCell(Context context) {
        super(context);
    }

    public CommonCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The constructors inflate nothing, so the children come from the layout that declares this
     * cell. They are looked up on first use and kept.
     */
    private void initViews() {
        if (titleTV == null) {
            titleTV = (TextView)findViewById(R.id.cell_title);
            // The listener is attached only here, so touches do nothing until a setter has run. It
            // also means onTouch can rely on titleTV being set.
            this.setOnTouchListener(this);
        }

        if (disclosureIV == null) {
            disclosureIV = findViewById(R.id.disclosure_iv);
        }

    }

    public void setTitle(String title) {
        this.initViews();
        titleTV.setText(title);
    }

    public void setChecked(boolean checked_) {
        this.initViews();
        // Kept in checked so the right colors come back after a touch highlight ends.
        checked = checked_;
        if (checked_) {
            this.setBackgroundResource(R.color.main_color);
            titleTV.setTextColor(Color.WHITE);
        } else {
            this.setBackgroundResource(R.color.white);
            titleTV.setTextColor(Color.BLACK);
        }

    }


    /**
     * Calls initViews first, like the other setters.
     */
    public void setDisclosureHidden(boolean v) {
        this.initViews();
        if (v) {
            // INVISIBLE keeps the indicator's space in the layout.
            disclosureIV.setVisibility(View.INVISIBLE);
        } else {
            disclosureIV.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Passing false restores the look that matches the stored checked state.
     */
    private void setHighlight(boolean isHighLight) {
        if (isHighLight) {
            this.setBackgroundResource(R.color.table_view_background_color);
            titleTV.setTextColor(Color.BLACK);
        } else if (checked) {
            this.setBackgroundResource(R.color.main_color);
            titleTV.setTextColor(Color.WHITE);
        } else {
            this.setBackgroundResource(R.color.white);
            titleTV.setTextColor(Color.BLACK);
        }

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            this.setHighlight(true);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            this.setHighlight(false);
        }

        // Example: on a 300×44 cell, a release at (150, 20) selects the row. A release at x = 0 or
        // x = 300 does not, because the bounds test is strict.
        if (action == MotionEvent.ACTION_UP) {
            this.setHighlight(false);
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            int width = view.getWidth();
            int height = view.getHeight();
            if (x > 0.0F && x < (float)width && y > 0.0F && y < (float)height) {
                this.didSelectedWithCellView(view);
            }
        }

        // Consuming the down event is what lets this listener receive the later up and cancel
        // events.
        return true;
    }

    private void didSelectedWithCellView(View view) {
        if (cellLisenter != null) {
            cellLisenter.didSelectedWithTag(this.getTag());
        }

    }

    public interface CommonCellLisenter {
        void didSelectedWithTag(Object tag);
    }
}
