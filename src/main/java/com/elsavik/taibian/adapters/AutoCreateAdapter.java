/*
 * Feeds ProgrammingInfo records into AutoCreateCell rows, one row per record with no header and a
 * single view type. Each bound cell receives its record, is made touchable, and reports back to
 * this adapter through AutoCreateCellListener.
 */
package com.elsavik.taibian.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.customViews.programViews.AutoCreateCell;
import com.elsavik.taibian.dataModels.ProgrammingInfo;

import java.util.ArrayList;
import java.util.List;

public class AutoCreateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements AutoCreateCell.AutoCreateCellListener {

    private Context mContext;
    /**
     * Starts empty rather than null; updateItems may still replace it with null, which
     * getItemCount treats as zero rows.
     */
    private List<ProgrammingInfo> items = new ArrayList<>();

    public AutoCreateAdapterListener adapterListener;

    public AutoCreateAdapter(Context context) {
        mContext = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_auto_create, parent,false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
        // The root view of cell_auto_create must be an AutoCreateCell, because the item view is
        // cast to it directly.
        AutoCreateCell autoCreateCell = (AutoCreateCell)itemViewHolder.itemView;
        // The listener and record are set again on every bind, so a recycled cell shows and
        // reports the record at its new position.
        autoCreateCell.listener = this;
        autoCreateCell.setProgrammingInfo(items.get(position));
        autoCreateCell.setCanTouch(true);
    }

    @Override
    public int getItemCount() {
        if(items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    public void updateItems(List<ProgrammingInfo> items) {
        // Keeps the caller's list itself, so getItems returns that same instance.
        this.items = items;
        notifyDataSetChanged();
    }

    public List<ProgrammingInfo> getItems() {
        return this.items;
    }

    @Override
    public void didSelectedWithProgrammingInfo(ProgrammingInfo info) {

    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public interface AutoCreateAdapterListener {
        void didSelectedAtIndex(int index);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        public ItemViewHolder(View view) {
            super(view);
        }
    }

}
