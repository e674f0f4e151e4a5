/*
 * Lists CheckSensorInfo entries in a single row type, where each inflated root is a BatchCheckCell
 * that receives the entry at its position. updateItems swaps in a new list and triggers a full
 * refresh; the list starts out empty, not null.
 */
package com.elsavik.taibian.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.customViews.programViews.BatchCheckCell;
import com.elsavik.taibian.dataModels.CheckSensorInfo;

import java.util.ArrayList;
import java.util.List;

public class CheckSensorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<CheckSensorInfo> items = new ArrayList<CheckSensorInfo>();


    public CheckSensorAdapter(Context context){
        mContext = context;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_batch_check, parent, false);
        ItemViewHolder viewHolder = new ItemViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        BatchCheckCell checkCell = (BatchCheckCell)itemViewHolder.itemView;
        CheckSensorInfo checkSensorInfo = items.get(position);
        // itemId is rewritten on every bind to the 1-based position, for example position 0 gives
        // "1", so it always follows the current order.
        checkSensorInfo.itemId = ""+(position+1);
        checkCell.setCheckSensorInfo(checkSensorInfo);

    }


    @Override
    public int getItemCount() {
        // updateItems can store null, which this check turns into an empty list.
        if(items!=null) return items.size();
        return 0;
    }

    public void updateItems(List<CheckSensorInfo> items){
        this.items = items;
        notifyDataSetChanged();
    }
    public List<CheckSensorInfo> getItems(){
        return this.items;
    }


    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
    public interface SensorAdapterListener{
       public void didSelectedAtIndex(int index);
    }

}
