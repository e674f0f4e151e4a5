/*
 * A RecyclerView adapter that lists update options by title and opens the matching update screen
 * when a row is tapped. updateItems supplies the titles, onBindViewHolder puts each title and its
 * position tag into an UpdateCommonViewHolder, and registers this adapter as that holder's
 * listener. didSelectedWithTag then maps the tag to a screen: row 0 starts MCUUpdateActivity and
 * row 1 starts CarUpdateActivity.
 */
package com.elsavik.taibian.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.CarUpdateActivity;
import com.elsavik.taibian.MCUUpdateActivity;
import com.elsavik.taibian.R;
import com.elsavik.taibian.viewHolders.UpdateCommonViewHolder;

import java.util.List;

public class UpdateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements UpdateCommonViewHolder.UpdateCommonViewHolderLisenter{
    private Context mContext;
    private List<String> items;
    public UpdateAdapter(Context context) {
        this.mContext = context;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.cell_update_common, parent, false);
            return new UpdateCommonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Every row uses the cell_update_common layout, so the cast to UpdateCommonViewHolder
            // always holds.
            UpdateCommonViewHolder updateCommonViewHolder = (UpdateCommonViewHolder) holder;
            String itemTitle = items.get(position);
            updateCommonViewHolder.setTitle(itemTitle);
            // The position is stored as a decimal string because didSelectedWithTag casts the tag
            // to String and parses it.
            updateCommonViewHolder.setTag(""+position);
            updateCommonViewHolder.cellLisenter = this;
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public void didSelectedWithTag(Object tag) {
        String strTag = (String) tag;
        // Only positions 0 and 1 have actions; taps on any later row are ignored.
        int index = Integer.parseInt(strTag);
        if (index == 0) {
            Intent intent = new Intent(this.mContext, MCUUpdateActivity.class);
            mContext.startActivity(intent);
        }
        else if (index == 1) {
            Intent intent = new Intent(this.mContext, CarUpdateActivity.class);
            mContext.startActivity(intent);
        }
    }

    /**
     * Keeps the caller's list and redraws every row; titles must be ordered to match the position
     * actions above.
     */
    public void updateItems(List<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<String> getItems() {
        return this.items;
    }
}
