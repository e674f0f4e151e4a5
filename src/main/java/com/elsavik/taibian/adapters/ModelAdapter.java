/*
 * Lists ModelInfo entries below a fixed search row. Adapter position 0 is a search bar from
 * cell_brand_search, and positions 1 to n are CommonCell rows from cell_common, showing
 * items[position - 1]. A row is ticked when its model_id matches SettingManager's
 * current_model_id. Each row is tagged with its adapter position as a string and reports taps
 * through didSelectedWithTag, which turns the tag back into an item index and passes the ModelInfo
 * to adapterListener. Focus changes on the search field are passed on through editBecomActive.
 */
package com.elsavik.taibian.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.customViews.CommonCell;
import com.elsavik.taibian.dataModels.ModelInfo;
import com.elsavik.taibian.managers.SettingManager;

import java.util.List;

public class ModelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CommonCell.CommonCellLisenter {
    public ModelAdapterListener adapterListener;
    /**
     * Set when row 0 is bound and read by that row's focus listener.
     */
    private EditText editText;
    private List<ModelInfo> items;
    private View searchBar;
    static final int VIEW_TYPE_SEARCH = 0;
    static final int VIEW_TYPE_ITEM = 1;
    private Context mContext;

    /**
     * Callbacks for the host: a model row was chosen, or the search field's focus changed.
     * editBecomActive fires on both gaining and losing focus.
     */
    public interface ModelAdapterListener {
        void didSelectedWithModelInfo(ModelInfo modelInfo);

        void editBecomActive(EditText editText);
    }

    @Override // com.elsavik.taibian.customViews.CommonCell.CommonCellLisenter
    public void didSelectedWithTag(Object s) {
        // Row 0 is the search bar, so the tag is offset by one from the item index
        int row = Integer.parseInt((String) s) - 1;
        // A tag of "0" gives -1, the search row, and is ignored; a tag of "3" selects
        // items.get(2).
        if (row != -1) {
            ModelInfo info = this.items.get(row);
            if (this.adapterListener != null) {
                this.adapterListener.didSelectedWithModelInfo(info);
            }
        }
    }

    public ModelAdapter(Context context) {
        this.mContext = context;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (i == VIEW_TYPE_SEARCH) {
            return new SearchViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_brand_search, viewGroup, false));
        }
        return new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_common, viewGroup, false));
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Position 0 is always the search row, matching getItemViewType.
        if (i == 0) {
            this.searchBar = viewHolder.itemView.findViewById(R.id.search_bar);
            this.editText = (EditText) viewHolder.itemView.findViewById(R.id.edit_text);
            this.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override // android.view.View.OnFocusChangeListener
                public void onFocusChange(View view, boolean hasFocus) {
                    // Any focus change on the text field makes the surrounding bar unfocusable
                    // before the listener is told.
                    ModelAdapter.this.searchBar.setFocusable(false);
                    ModelAdapter.this.searchBar.setFocusableInTouchMode(false);
                    if (ModelAdapter.this.adapterListener != null) {
                        ModelAdapter.this.adapterListener.editBecomActive(ModelAdapter.this.editText);
                    }
                }
            });
            return;
        }
        ItemViewHolder vh = (ItemViewHolder) viewHolder;
        // Position 1 maps to items[0], position 2 to items[1], and so on.
        int row = i - 1;
        ModelInfo info = this.items.get(row);
        CommonCell cellView = (CommonCell) vh.itemView;
        // The tick is recomputed on every bind, so a recycled cell never keeps the previous row's
        // checked state.
        if (info.model_id.equals(SettingManager.getInstance().current_model_id)) {
            cellView.setChecked(true);
        } else {
            cellView.setChecked(false);
        }
        // The tag holds the adapter position, not the item index; didSelectedWithTag subtracts one
        // to undo this.
        cellView.setTag("" + i);
        cellView.setTitle(info.model_name);
        // The listener is set again on each bind, so a recycled cell reports to this adapter.
        cellView.cellLisenter = this;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        List<ModelInfo> list = this.items;
        if (list != null) {
            // One extra row for the search bar: 4 models give 5 rows.
            return (1 + list.size()) - 0;
        }
        // With no list set, only the search row is shown.
        return 1;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_SEARCH;
        }
        return VIEW_TYPE_ITEM;
    }

    public void updateItems(List<ModelInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<ModelInfo> getItems() {
        return this.items;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View view) {
            super(view);
        }
    }

    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        public SearchViewHolder(View view) {
            super(view);
        }
    }
}
