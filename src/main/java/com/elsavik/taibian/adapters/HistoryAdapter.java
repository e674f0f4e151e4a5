/*
 * Lists ComposeInfo history entries, each showing "brand→model" with the years name on a second
 * line. Each bind sets a position tag and the touch listener. A release inside the row parses the
 * tag and hands the matching entry to adapterListener. Rows turn grey while pressed and back to
 * white on cancel or release.
 */
package com.elsavik.taibian.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.dataModels.ComposeInfo;

import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnTouchListener {

    private Context mContext;
    private List<ComposeInfo> items;

    public HistoryAdapterListener adapterListener;

    public HistoryAdapter(Context context){
        mContext = context;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_history, parent, false);
        ItemViewHolder viewHolder = new ItemViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        ComposeInfo composeInfo =items.get(position);
        TextView titleTV = viewHolder.titleTV;
        TextView timeTV = viewHolder.timeTV;

        // The arrow joins brand and model into one title line.
        titleTV.setText(composeInfo.brand_name +"→"+ composeInfo.model_name);
        timeTV.setText(composeInfo.years_name);

        // The tag and listener are reset on every bind, so a recycled view reports its current
        // position.
        viewHolder.itemView.setTag(""+position);
        viewHolder.itemView.setOnTouchListener(this);

    }

    @Override
    public int getItemCount() {
        if(items != null ) return items.size();
        return 0;
    }

    public void updateItems(List<ComposeInfo> items){
        this.items = items;
        notifyDataSetChanged();
    }
    public List<ComposeInfo> getItems(){
        return this.items;
    }


    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleTV;
        TextView timeTV;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            titleTV = (TextView)itemView.findViewById(R.id.history_title);
            timeTV = (TextView)itemView.findViewById(R.id.history_time);

        }
    }


    public interface HistoryAdapterListener{
       public void didSelectedWithComposeInfo(ComposeInfo composeInfo);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int action = event.getAction();

        // Press shows the table background colour; cancel and release restore white.
        if(action == MotionEvent.ACTION_DOWN)
            v.setBackgroundResource(R.color.table_view_background_color);

        else if (action == MotionEvent.ACTION_CANCEL)
            v.setBackgroundResource(R.color.white);

        if(action == MotionEvent.ACTION_UP ){
            v.setBackgroundResource(R.color.white);
            float x = event.getX( );
            float y = event.getY( );
            int width = v.getWidth();
            int height = v.getHeight();
            // Only a release within the row's width and height counts as a selection.
            if ((x > 0) && (x < width) && (y > 0) && (y < height))
                didSelectedWithCellView(v);
        }

        // Returns true, which consumes the gesture, so this handler alone decides whether a row is
        // selected.
        return true;
    }


    private void didSelectedWithCellView(View view){

        String   tag = (String)view.getTag();
        int index = Integer.parseInt(tag);

        if(index != -1){
            ComposeInfo composeInfo = items.get(index);

            // The listener is optional; when it is null a tap does nothing beyond the colour
            // change.
            if(adapterListener != null) adapterListener.didSelectedWithComposeInfo(composeInfo);
        }

    }


}
