/*
 * Backs the About list. Position 0 is a header with the app version and a logo, and each later
 * position shows one string from items. Row clicks report the item index, not the adapter
 * position, to cellSelectedListener. Tapping the logo goes through OnMultiTouchListener, which
 * reports a tap count back to onTouchCount; a count of five or more opens
 * UniversalSettingActivity.
 */
package com.elsavik.taibian.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.UniversalSettingActivity;
import com.elsavik.taibian.interfaces.CellSelectedListener;
import com.elsavik.taibian.tools.CommonUtil;
import com.elsavik.taibian.tools.OnMultiTouchListener;
import com.elsavik.taibian.viewHolders.HeaderFooterViewHolder;

import java.util.List;

public class AboutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, OnMultiTouchListener.MultiTouchListener {
    static final int VIEW_TYPE_HEADER = 0;
    static final int VIEW_TYPE_NORMLA = 1;
    /**
     * Row titles; this may be null, in which case only the header is shown.
     */
    private List<String> items;
    private Context mContext;

    // listener.
    public CellSelectedListener cellSelectedListener;

    public AboutAdapter(Context context) {
        mContext = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_about_header, parent, false);
            return new HeaderFooterViewHolder(view);
        } else {
            CommonListAdapter.ViewHolder viewHolder;
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_common, parent, false);
            viewHolder = new CommonListAdapter.ViewHolder(view);
            // One click listener serves every row; onClick reads the row's index from the tag set
            // during binding.
            viewHolder.itemView.setOnClickListener(this);
            return viewHolder;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Rows are offset by one for the header, so adapter position 3 shows items.get(2) and
        // stores 2 as its tag.
        if (position == 0) {
            HeaderFooterViewHolder headerFooterViewHolder = (HeaderFooterViewHolder) holder;
            TextView versionTV = headerFooterViewHolder.itemView.findViewById(R.id.version_tv);
            versionTV.setText(mContext.getString(R.string.app_version)+CommonUtil.getVersionName(mContext));
            ImageView logoView = headerFooterViewHolder.itemView.findViewById(R.id.logo_view);
            // A new tap-counting listener is attached each time the header is bound.
            OnMultiTouchListener listener = new OnMultiTouchListener();
            listener.multiTouchListener = this;
            logoView.setOnClickListener(listener);
        } else {
            CommonListAdapter.ViewHolder viewHolder = (CommonListAdapter.ViewHolder) holder;
            viewHolder.titleTV.setText(items.get(position - 1));
            viewHolder.itemView.setTag(position - 1);
        }
    }

    @Override
    public int getItemCount() {
        // Adds one row for the header; with null or empty items the list is just the header.
        if (items == null) {
            return 1;
        }
        return items.size() + 1;
    }

    @Override
    public void onTouchCount(int count) {
        // For example, counts 1 to 4 do nothing and a count of 5 starts the settings screen.
        if (count >= 5) {
            Intent intent= new Intent(mContext, UniversalSettingActivity.class);
            mContext.startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the item index stored in onBindViewHolder. The header never gets this
        // listener, so a header tag is never read here.
        int index = (int)v.getTag();
        if (cellSelectedListener != null) {
            cellSelectedListener.didSelectedAtIndex(index);
        }
    }

    public void updateItems(List<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_HEADER;
        } else {
            return VIEW_TYPE_NORMLA;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleTV;
        public ViewHolder(View view) {
            super(view);
            titleTV = view.findViewById(R.id.title_tv);
        }
    }
}
