/*
 * Builds a grouped list with GroupedRecyclerViewAdapter. Group 0 always holds one search-bar child
 * (cell_brand_search). Once a list is set, group 1 holds one cell_oem row per string, and no group
 * has a header or footer. Rows handle their own touches: onTouch paints press feedback, and a
 * release inside the view reads the row index from the view tag, stores it as selectedIndex,
 * notifies adapterListener and rebinds so the chosen row shows the highlight. Focus gained by the
 * search field is passed on through editBecomActive.
 */
package com.elsavik.taibian.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.donkingliang.groupedadapter.holder.BaseViewHolder;
import com.elsavik.taibian.R;

import java.util.List;

public class OEMChooseAdapter extends GroupedRecyclerViewAdapter implements View.OnTouchListener {
    public OEMChooseAdapterListener adapterListener;
    private EditText editText;
    private List<String> items;
    /**
     * -1 means nothing is chosen. updateItems does not reset it, so after a new list the same
     * index stays highlighted.
     */
    private int selectedIndex = -1;
    private View searchBar;
    static final int VIEW_TYPE_SEARCH = 0;
    static final int VIEW_TYPE_ITEM = 1;
    private Context mContext;

    public interface OEMChooseAdapterListener {
        void didSelectedWithItem(String str);

        void editBecomActive(EditText editText);
    }

    public OEMChooseAdapter(Context context) {
        super(context);
        this.mContext = context;
    }

    public OEMChooseAdapter(Context context, boolean isGrid) {
        super(context, isGrid);
        this.mContext = context;
    }

    @Override // android.view.View.OnTouchListener
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        // Press shows the highlight colour and cancel clears it.
        if (action == MotionEvent.ACTION_DOWN) {
            view.setBackgroundResource(R.color.table_view_background_color);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            view.setBackgroundResource(R.color.white);
        }
        // Release always clears the press colour first; a valid selection then rebinds and
        // repaints the chosen row with the highlight.
        if (action == MotionEvent.ACTION_UP) {
            view.setBackgroundResource(R.color.white);
            float x = event.getX();
            float y = event.getY();
            int width = view.getWidth();
            int height = view.getHeight();
            // The bounds are strict: with a width of 300, a release at x = 310 (finger dragged
            // off) or x = 0 selects nothing.
            if (x > 0.0f && x < width && y > 0.0f && y < height) {
                didSelectedWithCellView(view);
            }
        }
        return true;
    }

    private void didSelectedWithCellView(View view) {
        // The tag is the child position inside group 1, which equals the index into items.
        int row = Integer.parseInt((String) view.getTag());
        if (row != -1) {
            this.selectedIndex = row;
            String item = this.items.get(row);
            if (this.adapterListener != null) {
                this.adapterListener.didSelectedWithItem(item);
            }
            // A full rebind clears the old highlight and paints the new one.
            notifyDataChanged();
        }
    }

    @Override // com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
    public int getGroupCount() {
        // The second group exists only once a list is set, so getChildrenCount never reads items
        // while it is null.
        if (this.items != null) {
            return 2;
        }
        return 1;
    }

    @Override // com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
    public int getChildrenCount(int groupPosition) {
        // Group 0 has exactly one child, the search bar; group 1 has one child per string.
        return groupPosition >= 1 ? this.items.size() : 1;
    }

    @Override // com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
    public boolean hasFooter(int groupPosition) {
        return false;
    }

    @Override // com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
    public boolean hasHeader(int groupPosition) {
        return false;
    }

    @Override // com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
    public int getHeaderLayout(int viewType) {
        // Never used, since hasHeader and hasFooter return false.
        return 0;
    }

    @Override // com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
    public int getFooterLayout(int viewType) {
        return 0;
    }

    @Override // com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
    public int getChildLayout(int viewType) {
        // viewType comes from getChildViewType, so group 0 gets the search layout and group 1 the
        // row layout.
        if (viewType == VIEW_TYPE_SEARCH) {
            return R.layout.cell_brand_search;
        }
        return R.layout.cell_oem;
    }

    @Override // com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
    public void onBindHeaderViewHolder(BaseViewHolder baseViewHolder, int i) {
    }

    @Override // com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
    public void onBindFooterViewHolder(BaseViewHolder baseViewHolder, int i) {
    }

    @Override // com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
    public void onBindChildViewHolder(BaseViewHolder viewHolder, int groupPosition, final int childPosition) {
        if (groupPosition == 0) {
            this.searchBar = viewHolder.itemView.findViewById(R.id.search_bar);
            this.editText = (EditText) viewHolder.itemView.findViewById(R.id.edit_text);
            this.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override // android.view.View.OnFocusChangeListener
                public void onFocusChange(View view, boolean hasFocus) {
                    OEMChooseAdapter.this.searchBar.setFocusable(false);
                    OEMChooseAdapter.this.searchBar.setFocusableInTouchMode(false);
                    // Only gaining focus is forwarded; losing focus just makes the bar
                    // unfocusable.
                    if (OEMChooseAdapter.this.adapterListener != null && hasFocus) {
                        OEMChooseAdapter.this.adapterListener.editBecomActive(OEMChooseAdapter.this.editText);
                    }
                }
            });
            return;
        }
        TextView titleTV = (TextView) viewHolder.itemView.findViewById(R.id.title_tv);
        // The touch listener is set on each bind, so recycled row views keep routing taps here.
        viewHolder.itemView.setOnTouchListener(this);
        titleTV.setText(this.items.get(childPosition));
        // Stored as a string and parsed back in didSelectedWithCellView.
        viewHolder.itemView.setTag("" + childPosition);
        if (this.selectedIndex == childPosition) {
            // The selected row gets a fixed highlight colour; every other row is reset to white,
            // needed because views are recycled.
            viewHolder.itemView.setBackgroundColor(Color.parseColor("#afd5fc"));
        } else {
            viewHolder.itemView.setBackgroundColor(Color.WHITE);
        }
    }

    @Override // com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
    public int getChildViewType(int groupPosition, int childPosition) {
        if (groupPosition == 0) {
            return VIEW_TYPE_SEARCH;
        }
        return VIEW_TYPE_ITEM;
    }

    public void updateItems(List<String> items) {
        this.items = items;
        notifyDataChanged();
    }

    public List<String> getItems() {
        return this.items;
    }
}
