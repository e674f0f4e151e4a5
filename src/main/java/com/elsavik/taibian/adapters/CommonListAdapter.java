/*
 * Shows a list of strings in which each row reports its index to cellSelectedListener when a touch
 * is released inside it. The touch listener is attached once per holder, while the position tag is
 * rewritten on every bind, so recycled rows report their current position. Rows highlight on press
 * and go back to black on cancel or release.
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
import com.elsavik.taibian.interfaces.CellSelectedListener;

import java.util.List;

public class CommonListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnTouchListener{

    private Context mContext;

    private List<String> items;

    public CellSelectedListener cellSelectedListener;

    static final int VIEW_TYPE_NORMLA = 0;


    public CommonListAdapter(Context context){
       mContext = context;
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_NORMLA;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_common, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            // Attached once when the holder is created, which is enough because the listener is
            // the adapter itself; only the tag varies between binds.
            viewHolder.itemView.setOnTouchListener(this);
            return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {


            ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.titleTV.setText(items.get(position));
            // The tag is parsed back into an index in didSelectedWithCellView.
            String tag = ""+position;
            viewHolder.itemView.setTag(tag);

    }


    @Override
    public int getItemCount() {
        if(items == null ) return 0;
        return items.size();
    }

    public void updateItems(List<String> items){
        this.items = items;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleTV;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            titleTV = (TextView)itemView.findViewById(R.id.cell_title);

        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int action = event.getAction();

        // Press shows the highlight colour; cancel and release both restore the black background.
        if(action == MotionEvent.ACTION_DOWN)
            v.setBackgroundResource(R.color.cell_highlight_color);

        else if (action == MotionEvent.ACTION_CANCEL)
            v.setBackgroundResource(R.color.black);

        if(action == MotionEvent.ACTION_UP ){
            v.setBackgroundResource(R.color.black);
            float x = event.getX( );
            float y = event.getY( );
            int width = v.getWidth();
            int height = v.getHeight();
            // A release outside the row, for example y below 0 after dragging up, is ignored.
            if ((x > 0) && (x < width) && (y > 0) && (y < height))
                didSelectedWithCellView(v);
        }

        // Consumes every event, so the row's own click handling never runs.
        return true;
    }


    private void didSelectedWithCellView(View view){
        String tag = (String)view.getTag();
        int index = Integer.parseInt(tag);

        // The listener is optional; when it is unset the selection is dropped.
        if(cellSelectedListener != null ) this.cellSelectedListener.didSelectedAtIndex(index);
    }


}
