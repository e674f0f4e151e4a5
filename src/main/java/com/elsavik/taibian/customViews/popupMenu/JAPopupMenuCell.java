/*
 * Displays one row of a popup menu: a title plus an optional divider, bound from a MenuItemInfo,
 * with its own touch tracking. Touch down highlights the row; cancel, or dragging outside, clears
 * the highlight. Lifting the finger inside the bounds passes the row's tag to the listener, which
 * JAPopupMenu reads as the item index.
 */
package com.elsavik.taibian.customViews.popupMenu;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.dataModels.MenuItemInfo;

public class JAPopupMenuCell extends FrameLayout implements View.OnTouchListener {

    private TextView textView;
    private View lineView;

    /**
     * Receives the view's tag rather than an index; the owner decides what the tag means.
     */
    public interface PopupMenuCellListener {
        public void didSelectedWithTag(Object tag);
    }

    public PopupMenuCellListener listener;

    public JAPopupMenuCell(Context context) {
        super(context);
        initViews(context);
    }

    public JAPopupMenuCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public JAPopupMenuCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View rootView = View.inflate(context, R.layout.cell_popup_menu_item, null);
        addView(rootView);

        setOnTouchListener(this);

        this.textView = (TextView) rootView.findViewById(R.id.text_view);
        this.lineView = rootView.findViewById(R.id.bar_line);
    }

    public void setMenuItemInfo(MenuItemInfo menuItemInfo) {
        this.textView.setText(menuItemInfo.title);
        // Binding resets the background to white and the text to black, which also clears a
        // highlight left from an earlier touch.
        this.textView.setBackgroundResource(R.color.white);
        this.textView.setTextColor(Color.BLACK);

        if (menuItemInfo.showLine) {
            this.lineView.setVisibility(VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the divider's space, so the last row lays out like
            // the others.
            this.lineView.setVisibility(INVISIBLE);
        }
    }

    private void setHighlight(boolean highlight) {
        Context context = getContext();
        // Both text colors come from R.color.black, so only the background differs between the
        // highlighted and normal states.
        int highlightBackColor = context.getResources().getColor(R.color.black);
        int textColor = context.getResources().getColor(R.color.black);
        if (highlight) {
            this.textView.setBackgroundResource(R.color.line_color);
            this.textView.setTextColor(highlightBackColor);
        } else {
            // Clearing the highlight makes the background transparent, not the white that
            // setMenuItemInfo sets.
            this.textView.setBackgroundResource(R.color.transparent);
            this.textView.setTextColor(textColor);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int width = v.getWidth();
        int height = v.getHeight();
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            setHighlight(true);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            setHighlight(false);
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Bounds are exclusive: a move to x=0 or x=width counts as outside. Moving back inside
            // does not restore the highlight.
            boolean outSide = (x <= 0 || x >= width || y <= 0 || y >= height);
            if (outSide) {
                setHighlight(false);
            }
        }

        // Only where the finger lifts matters: dragging out and back in, then lifting inside,
        // still selects. ACTION_UP leaves the highlight as it is.
        if (action == MotionEvent.ACTION_UP && x > 0 && x < width && y > 0 && y < height) {
            // 选中
            didSelectedWithCellView(v);
        }
        // Returning true consumes ACTION_DOWN, so the later MOVE and UP events of the gesture also
        // come to this listener.
        return true;
    }

    private void didSelectedWithCellView(View view){
        if (this.listener != null) {
            this.listener.didSelectedWithTag(getTag());
        }
    }
}
