/*
 * Shows GroupStatisticInfo sections through GroupedRecyclerViewAdapter. Each group has a header
 * from view_section_program_logs showing its time text, then one cell_program_logs child per
 * StatisticInfo in its items, and no footer. Each child is a ProgramLogCell bound to its
 * StatisticInfo and to one editing flag shared by the whole adapter. setEditting rebinds
 * everything so all cells switch mode together. Cell taps come back through onCellClick and go on
 * to listener.
 */
package com.elsavik.taibian.adapters;

import android.content.Context;
import android.widget.TextView;

import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.donkingliang.groupedadapter.holder.BaseViewHolder;
import com.elsavik.taibian.R;
import com.elsavik.taibian.customViews.cells.ProgramLogCell;
import com.elsavik.taibian.dataModels.GroupStatisticInfo;
import com.elsavik.taibian.dataModels.StatisticInfo;

import java.util.List;

public class ProgramLogsAdapter extends GroupedRecyclerViewAdapter implements ProgramLogCell.ProgramLogCellListener {
    public ProgramLogsAdapterListener listener;
    static final int VIEW_TYPE_HEADER = 0;
    static final int VIEW_TYPE_NORMLA = 1;
    private List<GroupStatisticInfo> groupItems;
    private Context mContext;
    /**
     * False until setEditting is called, and pushed to every cell as it is bound.
     */
    private boolean editting;

    public ProgramLogsAdapter(Context context) {
        super(context);
        this.mContext = context;
    }

    public ProgramLogsAdapter(Context context, boolean isGrid) {
        super(context, isGrid);
        this.mContext = context;
    }

    @Override // com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
    public int getGroupCount() {
        // With no data set there are no sections, so no per-group method reads groupItems.
        if (this.groupItems == null) {
            return 0;
        }
        return this.groupItems.size();
    }

    @Override // com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
    public int getChildrenCount(int groupPosition) {
        // Only called for groups counted by getGroupCount, so groupItems is set here.
        return groupInfoAtSection(groupPosition).items.size();
    }

    @Override // com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
    public boolean hasFooter(int groupPosition) {
        return false;
    }

    @Override // com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
    public boolean hasHeader(int groupPosition) {
        return true;
    }

    @Override // com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
    public int getHeaderLayout(int viewType) {
        return R.layout.view_section_program_logs;
    }

    @Override // com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
    public int getFooterLayout(int viewType) {
        // Unused, since hasFooter is false for every group.
        return 0;
    }

    @Override // com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
    public int getChildLayout(int viewType) {
        return R.layout.cell_program_logs;
    }

    @Override // com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
    public void onBindHeaderViewHolder(BaseViewHolder viewHolder, int groupPosition) {
        GroupStatisticInfo groupInfo = groupInfoAtSection(groupPosition);
        TextView titleTV = (TextView) viewHolder.itemView.findViewById(R.id.title_tv);
        // The section header shows the group's time text.
        titleTV.setText(groupInfo.time);
    }

    @Override // com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
    public void onBindFooterViewHolder(BaseViewHolder viewHolder, int groupPosition) {
    }

    @Override // com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
    public void onBindChildViewHolder(BaseViewHolder viewHolder, int groupPosition, int childPosition) {
        GroupStatisticInfo groupInfo = groupInfoAtSection(groupPosition);
        StatisticInfo statisticInfo = groupInfo.items.get(childPosition);
        ProgramLogCell cellView = (ProgramLogCell) viewHolder.itemView;
        // The listener is set on each bind so a recycled cell reports to this adapter.
        cellView.listener = this;
        cellView.setStatisticInfo(statisticInfo);
        // Applying the shared flag on each bind keeps recycled cells in the current mode.
        cellView.setEditting(this.editting);
    }

    @Override // com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
    public int getHeaderViewType(int groupPosition) {
        // Headers and children use different types, so their view pools never mix.
        return VIEW_TYPE_HEADER;
    }

    @Override // com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
    public int getChildViewType(int groupPosition, int childPosition) {
        return VIEW_TYPE_NORMLA;
    }

    /**
     * The library's notifyDataChanged rebuilds every header and child from the new list.
     */
    public void updateGroupItems(List<GroupStatisticInfo> groupItems) {
        this.groupItems = groupItems;
        notifyDataChanged();
    }

    public List<GroupStatisticInfo> getGroupItems() {
        return this.groupItems;
    }

    private GroupStatisticInfo groupInfoAtSection(int section) {
        return this.groupItems.get(section);
    }

    public void setEditting(boolean editting) {
        // The flag is set before the refresh, so every rebound cell reads the new value.
        this.editting = editting;
        notifyDataChanged();
    }

    @Override // com.elsavik.taibian.customViews.cells.ProgramLogCell.ProgramLogCellListener
    public void onCellClick(StatisticInfo statisticInfo) {
        if (this.listener != null) {
            // Taps are dropped when no listener is set.
            this.listener.onAdapterCellClicked(statisticInfo);
        }
    }

    public interface ProgramLogsAdapterListener {
        void onAdapterCellClicked(StatisticInfo statisticInfo);
    }
}
