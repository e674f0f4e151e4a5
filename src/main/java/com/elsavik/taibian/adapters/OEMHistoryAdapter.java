/*
 * Shows SupplierOemInfo records one per row using cell_history and HistoryAdapter.ItemViewHolder:
 * the supplier goes in the first text view and the OEM in the second. Rows handle their own
 * touches: a press tints the row, and a release inside its bounds reads the row index from the
 * view tag and passes the matching record to adapterListener.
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
import com.elsavik.taibian.dataModels.SupplierOemInfo;

import java.util.List;

public class OEMHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnTouchListener {
    public HistoryAdapterListener adapterListener;
    private List<SupplierOemInfo> items;
    private Context mContext;

    public interface HistoryAdapterListener {
        void didSelectedWithSupplierOemInfo(SupplierOemInfo supplierOemInfo);
    }

    public OEMHistoryAdapter(Context context) {
        this.mContext = context;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The holder type is HistoryAdapter.ItemViewHolder, and onBindViewHolder casts to that
        // same type, so the two must change together.
        return new HistoryAdapter.ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_history, viewGroup, false));
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        HistoryAdapter.ItemViewHolder vh = (HistoryAdapter.ItemViewHolder) viewHolder;
        SupplierOemInfo info = this.items.get(i);
        TextView titleTV = vh.titleTV;
        TextView timeTV = vh.timeTV;
        titleTV.setText(info.supplier);
        // Despite the field name, the second text view shows the OEM string, not a time.
        timeTV.setText(info.oem);
        // The tag carries the position as a string for didSelectedWithCellView to parse.
        viewHolder.itemView.setTag("" + i);
        viewHolder.itemView.setOnTouchListener(this);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        List<SupplierOemInfo> list = this.items;
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemViewType(int position) {
        return 0;
    }

    public void updateItems(List<SupplierOemInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<SupplierOemInfo> getItems() {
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
            // The bounds are strict: on a view 200 px high, a release at y = 205 (finger dragged
            // off) does not select.
            if (x > 0.0f && x < width && y > 0.0f && y < height) {
                didSelectedWithCellView(view);
            }
        }
        return true;
    }

    private void didSelectedWithCellView(View view) {
        // Tags come from positions, so row is the index into items.
        int row = Integer.parseInt((String) view.getTag());
        if (row != -1) {
            SupplierOemInfo info = this.items.get(row);
            if (this.adapterListener != null) {
                this.adapterListener.didSelectedWithSupplierOemInfo(info);
            }
        }
    }

    /**
     * Looks up the two text views once, when the holder is created.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleTV;
        TextView timeTV;

        public ItemViewHolder(View view) {
            super(view);
            this.titleTV = (TextView) view.findViewById(R.id.history_title);
            this.timeTV = (TextView) view.findViewById(R.id.history_time);
        }
    }
}
