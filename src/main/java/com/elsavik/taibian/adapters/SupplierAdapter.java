/*
 * A RecyclerView adapter that shows a list of suppliers as one group of rows and reports the
 * supplier the user taps. updateItems supplies the list and onBindChildViewHolder fills each row.
 * Each row stores its position as a string tag and sends its touches to this adapter. onTouch
 * turns a finger lifted inside a row into a selection, and didSelectedWithCellView reads the tag
 * back, records the index, tells adapterListener and redraws all rows.
 */
package com.elsavik.taibian.adapters;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.donkingliang.groupedadapter.holder.BaseViewHolder;
import com.elsavik.taibian.R;
import com.elsavik.taibian.dataModels.SupplierInfo;

import java.util.List;

public class SupplierAdapter extends GroupedRecyclerViewAdapter implements View.OnTouchListener{
    /**
     * Callbacks for the host screen; in this adapter only didSelectedWithItem is called, once for
     * each completed tap on a row.
     */
    public interface SupplierAdapterListener {
        void editBecomActive(EditText editText);
        void didSelectedWithItem(SupplierInfo supplierInfo);
    }

    static final int VIEW_TYPE_ITEM = 0;

    private Context mContext;
    private List<SupplierInfo> items;
    private View searchBar;
    private EditText editText;

    /**
     * Holds -1 until a row is tapped, then the position parsed from that row's tag.
     */
    private int selectedIndex = -1;
    public SupplierAdapterListener adapterListener;

    public SupplierAdapter(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition) {

    }

    @Override
    public void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition) {

    }

    @Override
    public void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition) {
        // With a single group, childPosition is a direct index into items.
        SupplierInfo supplierInfo = items.get(childPosition);
            TextView textView = (TextView) holder.itemView.findViewById(R.id.title_tv);
            // Colouring depends only on position: row 0 always gets main_color and every other row
            // black, whatever selectedIndex holds.
            if (childPosition == 0) {
                textView.setTextColor(mContext.getResources().getColor(R.color.main_color));
            }
            else {
                textView.setTextColor(mContext.getResources().getColor(R.color.black));
            }
            textView.setText(supplierInfo.supplier);
            // The position is stored as a decimal string because didSelectedWithCellView casts the
            // tag to String and parses it back with Integer.parseInt.
            holder.itemView.setTag(""+childPosition);
            // The adapter is the touch listener for every row, so onTouch receives the row view as
            // v.
            holder.itemView.setOnTouchListener(SupplierAdapter.this);
    }

    @Override
    public int getGroupCount() {
        // All suppliers sit in one group with no header or footer, so the child count equals the
        // list size.
        return 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Before updateItems is called the list is null, and the adapter shows zero rows.
        if (items == null){
            return 0;
        }
        return items.size();
    }

    @Override
    public boolean hasHeader(int groupPosition) {
        return false;
    }

    @Override
    public boolean hasFooter(int groupPosition) {
        return false;
    }

    @Override
    public int getHeaderLayout(int viewType) {
        return 0;
    }

    @Override
    public int getFooterLayout(int viewType) {
        return 0;
    }

    @Override
    public int getChildLayout(int viewType) {
        return R.layout.cell_supplier;
    }

    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Keeps the caller's list reference, not a copy, and rebinds every row.
     */
    public void updateItems(List<SupplierInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<SupplierInfo> getItems() {
        return this.items;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // Press feedback: the row turns to the table background colour on press and back to white
        // on cancel or release.
        if (action == MotionEvent.ACTION_DOWN) {
            v.setBackgroundResource(R.color.table_view_background_color);
        }
        else if (action == MotionEvent.ACTION_CANCEL) {
            v.setBackgroundResource(R.color.white);
        }

        if (action == MotionEvent.ACTION_UP) {
            v.setBackgroundResource(R.color.white);

            float x = event.getX();
            float y = event.getY();
            int width = v.getWidth();
            int height = v.getHeight();

            // Only a release strictly inside the row counts as a tap; for a row 300 wide, a
            // release at x = 320 or x = 0 restores the colour but selects nothing.
            if (x > 0 && x < width && y > 0 && y < height) {// 手指在本视图上抬起
                didSelectedWithCellView(v);
            }
        }
        // Returning true consumes every touch event on the row, so this method is the row's only
        // tap handling.
        return true;
    }
    private void didSelectedWithCellView(View view){
        String tagIndex = (String) view.getTag();
        int index = Integer.parseInt(tagIndex);
        // A tag of "-1" is skipped; tags set in onBindChildViewHolder are always 0 or greater.
        if (index != -1) {
            selectedIndex = index;
            SupplierInfo info = items.get(selectedIndex);
            if (this.adapterListener != null) {
                this.adapterListener.didSelectedWithItem(info);
            }
            // Rebinds all rows after the listener has been told.
            this.notifyDataSetChanged();
        }
    }
}
