/*
 * Stand-in for com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter of the outside
 * library GroupedRecyclerViewAdapter (donkingliang), which no registry here serves. Only the
 * members the app's adapters use: groups laid out as an optional header, their children and an
 * optional footer over one RecyclerView.Adapter.
 */
package com.donkingliang.groupedadapter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.donkingliang.groupedadapter.holder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class GroupedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int KIND_HEADER = 0;
    private static final int KIND_CHILD = 1;
    private static final int KIND_FOOTER = 2;

    private final Context context;
    // One {kind, group, child} per list position, rebuilt after each data-set change.
    private final List<int[]> positions = new ArrayList<>();
    private boolean structureChanged = true;

    public GroupedRecyclerViewAdapter(Context context) {
        this(context, false);
    }

    /**
     * The flag (grid use in the library) makes no difference here.
     */
    public GroupedRecyclerViewAdapter(Context context, boolean flag) {
        this.context = context;
        // Only a full data-set change marks the position list for rebuilding. Item-range inserts,
        // removes and moves leave it stale here. The library rebuilds it after every kind of
        // change.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                structureChanged = true;
            }
        });
    }

    public abstract int getGroupCount();

    public abstract int getChildrenCount(int groupPosition);

    public abstract boolean hasHeader(int groupPosition);

    public abstract boolean hasFooter(int groupPosition);

    public abstract int getHeaderLayout(int viewType);

    public abstract int getFooterLayout(int viewType);

    public abstract int getChildLayout(int viewType);

    public abstract void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition);

    public abstract void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition);

    public abstract void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition);

    public int getHeaderViewType(int groupPosition) {
        return 0;
    }

    public int getFooterViewType(int groupPosition) {
        return 0;
    }

    public int getChildViewType(int groupPosition, int childPosition) {
        return 0;
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    public void notifyChildChanged(int groupPosition, int childPosition) {
        List<int[]> items = getPositions();
        for (int i = 0; i < items.size(); i++) {
            int[] p = items.get(i);
            if (p[0] == KIND_CHILD && p[1] == groupPosition && p[2] == childPosition) {
                notifyItemChanged(i);
                return;
            }
        }
    }

    private List<int[]> getPositions() {
        if (structureChanged) {
            structureChanged = false;
            positions.clear();
            for (int group = 0; group < getGroupCount(); group++) {
                if (hasHeader(group)) {
                    positions.add(new int[]{KIND_HEADER, group, -1});
                }
                for (int child = 0; child < getChildrenCount(group); child++) {
                    positions.add(new int[]{KIND_CHILD, group, child});
                }
                if (hasFooter(group)) {
                    positions.add(new int[]{KIND_FOOTER, group, -1});
                }
            }
        }
        return positions;
    }

    @Override
    public int getItemCount() {
        return getPositions().size();
    }

    /**
     * The kind sits in the low two bits, so the subclass's own view types may repeat across kinds.
     */
    @Override
    public int getItemViewType(int position) {
        int[] p = getPositions().get(position);
        int viewType;
        if (p[0] == KIND_HEADER) {
            viewType = getHeaderViewType(p[1]);
        } else if (p[0] == KIND_FOOTER) {
            viewType = getFooterViewType(p[1]);
        } else {
            viewType = getChildViewType(p[1], p[2]);
        }
        return viewType * 4 + p[0];
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int itemViewType) {
        int kind = Math.floorMod(itemViewType, 4);
        int viewType = Math.floorDiv(itemViewType, 4);
        int layout;
        if (kind == KIND_HEADER) {
            layout = getHeaderLayout(viewType);
        } else if (kind == KIND_FOOTER) {
            layout = getFooterLayout(viewType);
        } else {
            layout = getChildLayout(viewType);
        }
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int[] p = getPositions().get(position);
        if (p[0] == KIND_HEADER) {
            onBindHeaderViewHolder((BaseViewHolder) holder, p[1]);
        } else if (p[0] == KIND_FOOTER) {
            onBindFooterViewHolder((BaseViewHolder) holder, p[1]);
        } else {
            onBindChildViewHolder((BaseViewHolder) holder, p[1], p[2]);
        }
    }
}
