/*
 * A list cell that shows a title, paints itself as checked or unchecked, and reports a completed
 * tap inside it to a listener along with its tag. The title view is looked up lazily on the first
 * setTitle or setChecked call. That same call attaches the cell as its own touch listener, so
 * touches do nothing until one of them runs. During a press, setHighlight overrides the colours,
 * and on release it restores the look from the stored checked flag. Selecting the cell does not
 * change that flag itself.
 */
package com.elsavik.taibian.customViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elsavik.taibian.R;

public class UpdateCommonCell extends FrameLayout implements View.OnTouchListener {


    private TextView titleTV;
    /**
     * Kept so that a release can restore the checked look after highlighting.
     */
    private boolean checked;
    public interface UpdateCommonCellLisenter {
        void didSelectedWithTag(Object tag);
    }

    public UpdateCommonCellLisenter cellLisenter;

    public UpdateCommonCell(Context context) {
        super(context);
    }

    public UpdateCommonCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UpdateCommonCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Looks up cell_title among the cell's existing children. The null check turns later calls
     * into no-ops.
     */
    private void initViews() {
        if (titleTV == null) {
            titleTV = findViewById(R.id.cell_title);
            setOnTouchListener(this);
        }
    }

    public void setTitle(String title) {
        initViews();
        titleTV.setText(title);
    }

    public void setChecked(boolean checked) {
        initViews();
        this.checked = checked;

        if (checked) {
            setBackgroundResource(R.color.main_color);
            titleTV.setTextColor(Color.WHITE);
        } else {
            setBackgroundResource(R.color.white);
            titleTV.setTextColor(Color.BLACK);
        }
    }

    private void setHighlight(boolean highlight) {
        if (highlight) {
            setBackgroundResource(R.color.table_view_background_color);
            // Context.getColor requires API level 23 or later.
            titleTV.setTextColor(getContext().getColor(R.color.common_dark_color));

        } else if (checked) {
            setBackgroundResource(R.color.main_color);
            titleTV.setTextColor(Color.WHITE);
        } else {
            setBackgroundResource(R.color.white);
            titleTV.setTextColor(getContext().getColor(R.color.common_dark_color));
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();


        if (action == MotionEvent.ACTION_DOWN) {
            setHighlight(true);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            setHighlight(false);
        }

        if (action == MotionEvent.ACTION_UP) {
            setHighlight(false);
            float x = event.getX();
            float y = event.getY();

            int viewWidth = v.getWidth();
            int viewHeight = v.getHeight();

            // A release outside the cell, or on its edge at x = 0, clears the highlight without
            // selecting.
            if (x > 0 && x < viewWidth && y > 0 && y < viewHeight) {
                didSelectedWithCellView(v);
            }
        }

        return true;
    }

    private void didSelectedWithCellView(View cellVie) {
        if (cellLisenter != null) {
            // Passes the cell's tag rather than the cell, so callers must set a tag to tell cells
            // apart.
            cellLisenter.didSelectedWithTag(getTag());
        }
    }
}
