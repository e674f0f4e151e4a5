/*
 * Shows a menu item's icon and title. While the row is pressed, it switches to the selected icon
 * and main color. It reports the item to the listener only when the finger lifts inside the view.
 * This class does not register itself as a touch listener, so onTouch runs only if some other code
 * passes it to setOnTouchListener. setMenuCellItem must be called before any touch, because both
 * setupViews and setHighlight read menuCellItem.
 */
package com.elsavik.taibian.viewHolders;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.dataModels.MenuCellItem;

public class HomePopupCellViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {

    private ImageView logoIV;
    private TextView titleTV;

    private MenuCellItem menuCellItem;

    public interface HomePopupCellListener {
        void didSelectedWithItem(MenuCellItem item);
    }

    public HomePopupCellListener listener;

    public HomePopupCellViewHolder(@NonNull View itemView) {
        super(itemView);
        initViews(itemView);
    }

    private void initViews(View parentView) {
        this.logoIV = parentView.findViewById(R.id.logo_iv);
        this.titleTV = parentView.findViewById(R.id.title_tv);
    }

    public void setMenuCellItem(MenuCellItem item) {
        this.menuCellItem = item;
        setupViews();
    }

    private void setupViews() {
        this.logoIV.setImageResource(this.menuCellItem.logoId);
        this.titleTV.setText(this.menuCellItem.title);
        // Resets the colors so that a reused row does not keep a pressed look.
        this.setHighlight(false);
    }

    private void setHighlight(boolean isHighlight) {
        Context context = this.itemView.getContext();
        if (isHighlight) {
            this.logoIV.setImageResource(this.menuCellItem.selectedLogoId);
            this.titleTV.setTextColor(context.getColor(R.color.main_color));
        } else {
            this.logoIV.setImageResource(this.menuCellItem.logoId);
            this.titleTV.setTextColor(context.getColor(R.color.common_dark_color));
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Uses getAction, so a multi-touch pointer event carries index bits and matches none of
        // these cases.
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
            // The bounds are strict and in view-local coordinates. On a 200x80 view, a lift at
            // (150, 40) selects, while a lift at (210, 40) or with x exactly 0 does not.
            if (xFloat > 0 && xFloat < width && yFloat > 0 && yFloat < height) {
                didSelectedWithCellView(v);
            }
        }
        // Consuming every event keeps the gesture coming to this listener and stops the view's own
        // click handling.
        return true;
    }

    private void didSelectedWithCellView(View view) {
        if (this.listener != null) {
            this.listener.didSelectedWithItem(this.menuCellItem);
        }
    }
}
