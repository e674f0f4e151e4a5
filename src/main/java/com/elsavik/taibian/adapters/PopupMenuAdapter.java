/*
 * Shows MenuItemInfo titles as rows from cell_popup_menu, each with a divider line that can be
 * hidden. Every row stores its position in its tag. Touch handling tints the row on press, and a
 * release inside the row passes that position to the CellSelectedListener.
 */
package com.elsavik.taibian.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.dataModels.MenuItemInfo;
import com.elsavik.taibian.interfaces.CellSelectedListener;

import java.util.List;

public class PopupMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnTouchListener {
    private List<MenuItemInfo> items;
    public CellSelectedListener listener;
    private Context mContext;

    public PopupMenuAdapter(Context context) {
        this.mContext = context;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_popup_menu, viewGroup, false));
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ItemViewHolder itemHolder = (ItemViewHolder) viewHolder;
        MenuItemInfo info = this.items.get(i);
        TextView titleTV = itemHolder.titleTV;
        View lineView = itemHolder.lineView;
        titleTV.setText(info.title);
        // Visibility is set both ways on each bind, so a recycled row never keeps another item's
        // line state.
        if (info.showLine) {
            lineView.setVisibility(View.VISIBLE);
        } else {
            // A hidden line still keeps its space in the layout.
            lineView.setVisibility(View.INVISIBLE);
        }
        // The position is saved as a string tag and parsed back in didSelectedWithCellView.
        viewHolder.itemView.setTag("" + i);
        viewHolder.itemView.setOnTouchListener(this);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        List<MenuItemInfo> list = this.items;
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemViewType(int position) {
        return 0;
    }

    public void updateItems(List<MenuItemInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<MenuItemInfo> getItems() {
        return this.items;
    }

    @Override // android.view.View.OnTouchListener
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            view.setBackgroundResource(R.color.table_view_background_color);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            view.setBackgroundResource(R.color.white);
        }
        if (action == MotionEvent.ACTION_UP) {
            view.setBackgroundResource(R.color.white);
            float x = event.getX();
            float y = event.getY();
            int width = view.getWidth();
            int height = view.getHeight();
            // The bounds are strict: on a view 300 px wide, a release at x = 300 or beyond does
            // not select.
            if (x > 0.0f && x < width && y > 0.0f && y < height) {
                didSelectedWithCellView(view);
            }
        }
        return true;
    }

    private void didSelectedWithCellView(View view) {
        int row = Integer.parseInt((String) view.getTag());
        // The index passed on is the item's position in items, with nothing added or subtracted.
        if (row != -1 && this.listener != null) {
            this.listener.didSelectedAtIndex(row);
        }
    }

    /**
     * Looks up the title and divider views once, at creation, for reuse on every bind.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleTV;
        View lineView;

        public ItemViewHolder(View view) {
            super(view);
            this.titleTV = (TextView) view.findViewById(R.id.text_tv);
            this.lineView = view.findViewById(R.id.bar_line);
        }
    }
}
