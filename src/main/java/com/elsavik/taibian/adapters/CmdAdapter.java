/*
 * Shows CmdInfo rows with a title and a command, allowing a single selection that is kept in each
 * item's checked flag. A press turns the row yellow. A release inside the row clears the
 * previously checked item, checks the touched one and refreshes everything. getSelectedIndex and
 * getSelectedCmdInfo read the selection back from those flags.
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
import com.elsavik.taibian.dataModels.CmdInfo;

import java.util.List;

public class CmdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnTouchListener {

    private Context mContext;
    private List<CmdInfo> items;



    public CmdAdapter(Context context){
        mContext = context;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_cmd, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ViewHolder viewHolder = (ViewHolder) holder;
        CmdInfo cmdInfo =items.get(position);
        TextView titleTV = viewHolder.titleTV;
        TextView cmdTV = viewHolder.cmdTV;

        titleTV.setText(cmdInfo.title);
        cmdTV.setText(cmdInfo.cmd);

        // The position tag is what getIndexByView parses to find the touched item.
        viewHolder.itemView.setTag(""+position);
        viewHolder.itemView.setOnTouchListener(this);

        // Both branches are needed because recycled views keep the background of whatever row they
        // showed before.
        if(cmdInfo.checked)
            viewHolder.itemView.setBackgroundResource(R.color.yellow);
        else
            viewHolder.itemView.setBackgroundResource(R.color.white);

    }

    @Override
    public int getItemCount() {
        if(items == null ) return 0;
        return items.size();
    }

    public void updateItems(List<CmdInfo> items){
        this.items = items;
        notifyDataSetChanged();
    }
    public List<CmdInfo> getItems(){
        return this.items;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleTV;
        TextView cmdTV;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            titleTV = (TextView)itemView.findViewById(R.id.cell_title);
            cmdTV = (TextView)itemView.findViewById(R.id.cell_cmd);

        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int action = event.getAction();

        if(action == MotionEvent.ACTION_DOWN)
            v.setBackgroundResource(R.color.yellow);
        else if (action == MotionEvent.ACTION_CANCEL)
            v.setBackgroundResource(R.color.white);
        if(action == MotionEvent.ACTION_UP ){

            float x = event.getX( );
            float y = event.getY( );
            int width = v.getWidth();
            int height = v.getHeight();
            if ((x > 0) && (x < width) && (y > 0) && (y < height))
                didSelectedWithCellView(v);
        }
        // Returns true to consume the whole gesture, so the row receives no click or long-click
        // handling.
        return true;
    }

    private void didSelectedWithCellView(View view){

        int new_index = getIndexByView(view);
        // Clearing the old index before checking the new one keeps at most one item checked
        // through this path.
        int old_index = getSelectedIndex();
        if(old_index!=-1)
            items.get(old_index).checked=false;

        items.get(new_index).checked=true;
        // A full refresh repaints both the previously checked row and the newly checked row.
        notifyDataSetChanged();

    }

    public int getSelectedIndex(){
        // Returns the first checked item's index by linear scan, or -1 when none is checked.
        for(int i=0;i<items.size();i++){
            if(items.get(i).checked) return i;
        }
        return -1;
    }
    public CmdInfo getSelectedCmdInfo(){
        int index = getSelectedIndex();
        // Returns null when no command is selected.
        if(index!=-1) return items.get(index);

        return null;
    }

    private int getIndexByView(View view){
        String tag = (String)view.getTag();
        return Integer.parseInt(tag);
    }

}
