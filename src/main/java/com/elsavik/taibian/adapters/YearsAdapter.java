/*
 * A RecyclerView adapter that lists YearsInfo entries as CommonCell rows, checks the row whose
 * years_id equals SettingManager's current_years_id, and reports the tapped entry. updateItems
 * supplies the list, and onBindViewHolder fills each cell, stores its position as a string tag and
 * makes this adapter the cell's listener. When a cell is tapped, didSelectedWithTag parses the tag
 * back to a position and passes that item to adapterListener.
 */
package com.elsavik.taibian.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.customViews.CommonCell;
import com.elsavik.taibian.dataModels.YearsInfo;
import com.elsavik.taibian.managers.SettingManager;

import java.util.List;

public class YearsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CommonCell.CommonCellLisenter{
    /**
     * Implemented by the host screen to act on the chosen entry.
     */
    public interface YearsAdapterListener {
        void didSelectedWithYearsInfo(YearsInfo yearsInfo);
    }
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    private Context mContext;
    private List<YearsInfo> items;
    public YearsAdapterListener adapterListener;

    /**
     * A tapped cell calls back here with the tag set in onBindViewHolder; tapping does not change
     * the check mark, which only changes when the list is rebound.
     */
    @Override
    public void didSelectedWithTag(Object tag) {
        String strTag = (String) tag;
        int index = Integer.parseInt(strTag);
        // Tags are always 0 or greater here, so this guard only skips a "-1" tag.
        if (index != -1) {
            YearsInfo info = items.get(index);
            if (this.adapterListener != null) {
                this.adapterListener.didSelectedWithYearsInfo(info);
            }
        }
    }

    public YearsAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The cast in onBindViewHolder needs the root view of cell_common to be a CommonCell.
        View view = inflater.inflate(R.layout.cell_common, parent, false);
        return new YearsAdapter.ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        YearsAdapter.ItemViewHolder itemViewHolder = (YearsAdapter.ItemViewHolder) holder;
        YearsInfo info = items.get(position);
        CommonCell itemView = (CommonCell) itemViewHolder.itemView;
        // years_id must be non-null for this equals call; a null current_years_id just leaves
        // every row unchecked.
        if (info.years_id.equals(SettingManager.getInstance().current_years_id)){
            itemView.setChecked(true);
        }
        else {
            itemView.setChecked(false);
        }
        // Stored as a string so didSelectedWithTag can cast and parse it back to the position.
        itemView.setTag(""+position);
        itemView.setTitle(info.years_name);
        // Rows show no disclosure indicator because a tap selects the entry and does not open
        // another screen.
        itemView.setDisclosureHidden(true);
        itemView.cellLisenter = this;
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    public void updateItems(List<YearsInfo> items) {
        // Keeps the caller's list reference and rebinds all rows, which also updates the check
        // marks.
        this.items = items;
        notifyDataSetChanged();
    }

    public List<YearsInfo> getItems() {
        return this.items;
    }
}
