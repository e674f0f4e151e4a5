/*
 * A selectable row with a title and optional content text. It shows a checked state, which is the
 * main color background with white title text, and a pressed highlight. The holder registers
 * itself as the row's touch listener and reports its opaque tag when a touch lifts inside the row.
 * The checked field links setChecked and setHighlight, so releasing or cancelling a press restores
 * either the checked or the unchecked look.
 */
package com.elsavik.taibian.viewHolders;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.R;

public class UpdateCommonViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {

    private TextView titleTV;
    private TextView contentTV;
    /**
     * Remembered so that ending a press can restore the correct background and title color.
     */
    private boolean checked;

    private Object tag;

    public interface UpdateCommonViewHolderLisenter {
        void didSelectedWithTag(Object tag);
    }

    public UpdateCommonViewHolderLisenter cellLisenter;

    public UpdateCommonViewHolder(@NonNull View itemView) {
        super(itemView);
        initViews(itemView);
    }

    private void initViews(View parentView) {
        if (this.titleTV == null) {
            this.titleTV = parentView.findViewById(R.id.cell_title);
        }
        if (this.contentTV == null) {
            this.contentTV = parentView.findViewById(R.id.cell_content_tv);
        }
        // Touches on any part of the row arrive in onTouch below.
        parentView.setOnTouchListener(this);
    }

    public void setTitle(String title) {
        this.titleTV.setText(title);
    }

    /**
     * Stored in this holder's own field, not on the itemView. It is returned unchanged on
     * selection, and is null if never set.
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Makes the content view visible; no method in this class hides it again.
     */
    public void setContent(String content) {
        this.contentTV.setText(content);
        this.contentTV.setVisibility(View.VISIBLE);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        if (checked) {
            this.itemView.setBackgroundResource(R.color.main_color);
            this.titleTV.setTextColor(Color.WHITE);
        } else {
            this.itemView.setBackgroundResource(R.color.white);
            this.titleTV.setTextColor(Color.BLACK);
        }
    }

    private void setHighlight(boolean isHighlight) {
        Context context = this.itemView.getContext();
        if (isHighlight) {
            // While pressed, the highlight replaces the checked colors until the finger lifts or
            // the gesture is cancelled.
            this.itemView.setBackgroundResource(R.color.table_view_background_color);
            this.titleTV.setTextColor(context.getColor(R.color.common_dark_color));
        } else {
            if (this.checked) {
                this.itemView.setBackgroundResource(R.color.main_color);
                this.titleTV.setTextColor(Color.WHITE);
            } else {
                this.itemView.setBackgroundResource(R.color.white);
                this.titleTV.setTextColor(context.getColor(R.color.common_dark_color));
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int act = event.getAction();
        if (act == MotionEvent.ACTION_DOWN) {
            setHighlight(true);
        } else if (act == MotionEvent.ACTION_CANCEL) {
            setHighlight(false);
        }
        if (act == MotionEvent.ACTION_UP) {
            setHighlight(false);
            float xFloat = event.getX();
            float yFloat = event.getY();
            int width = v.getWidth();
            int height= v.getHeight();
            // The bounds are strict and view-local. On a 300x60 row, a lift at (100, 30) reports
            // the tag, while a lift at (100, 70) does not.
            if (xFloat > 0 && xFloat < width && yFloat > 0 && yFloat < height) {
                didSelectedWithCellView(v);
            }
        }
        // Returning true consumes every event, so this listener keeps receiving the rest of the
        // gesture and the row's own click handling never runs.
        return true;
    }

    private void didSelectedWithCellView(View view) {
        if (this.cellLisenter != null) {
            this.cellLisenter.didSelectedWithTag(this.tag);
        }
    }
}
