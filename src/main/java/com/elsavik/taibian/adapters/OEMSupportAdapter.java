/*
 * Shows ComposeInfo entries as OEMSupportCell rows inflated from cell_oem_support, all of one
 * type. On each bind the cell gets its data, is made touchable and points its listener at this
 * adapter. When a cell reports a selection, the adapter finds that entry's position by years_id
 * and passes the index to cellSelectedListener.
 */
package com.elsavik.taibian.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.customViews.programViews.OEMSupportCell;
import com.elsavik.taibian.dataModels.ComposeInfo;
import com.elsavik.taibian.interfaces.CellSelectedListener;

import java.util.List;

public class OEMSupportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OEMSupportCell.OEMSupportCellListener {
    public CellSelectedListener cellSelectedListener;
    private List<ComposeInfo> items;
    private Context mContext;

    public OEMSupportAdapter(Context context) {
        this.mContext = context;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_oem_support, viewGroup, false));
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        OEMSupportCell cellView = (OEMSupportCell) ((ItemViewHolder) viewHolder).itemView;
        cellView.setComposeInfo(this.items.get(i));
        // Touch and listener are set again on every bind because cells are recycled.
        cellView.setCanTouch(true);
        cellView.listener = this;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        List<ComposeInfo> list = this.items;
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemViewType(int position) {
        return 0;
    }

    @Override // com.elsavik.taibian.customViews.programViews.OEMSupportCell.OEMSupportCellListener
    public void didSelectedWithComposeInfo(ComposeInfo composeInfo) {
        // The index is looked up by years_id rather than taken from the cell. With years_id values
        // [a, b, c], choosing b gives 1, and with duplicates the first match wins.
        int row = getIndexByComposeInfo(composeInfo);
        if (this.cellSelectedListener != null) {
            this.cellSelectedListener.didSelectedAtIndex(row);
        }
    }

    public void updateItems(List<ComposeInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<ComposeInfo> getItems() {
        return this.items;
    }

    // Falls back to 0 when no item has a matching years_id
    private int getIndexByComposeInfo(ComposeInfo info) {
        int i = 0;
        while (true) {
            // Reaching the end without a match resets i before leaving the loop.
            if (i >= this.items.size()) {
                i = 0;
                break;
            } else if (this.items.get(i).years_id.equals(info.years_id)) {
                break;
            } else {
                i++;
            }
        }
        return i;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View view) {
            super(view);
        }
    }
}
