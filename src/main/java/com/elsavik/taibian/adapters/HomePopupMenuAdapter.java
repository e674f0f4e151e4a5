/*
 * Shows a list of MenuCellItem entries in a RecyclerView using one row type, inflated from
 * cell_menu_home. Binding hands each item to HomePopupCellViewHolder. The whole list is swapped
 * through updateItems, which triggers a full redraw, and until then the adapter reports no rows.
 */
package com.elsavik.taibian.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.dataModels.MenuCellItem;
import com.elsavik.taibian.interfaces.CellSelectedListener;
import com.elsavik.taibian.viewHolders.HomePopupCellViewHolder;

import java.util.List;

public class HomePopupMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements HomePopupCellViewHolder.HomePopupCellListener {
    private List<MenuCellItem> items;
    public CellSelectedListener listener;
    private Context mContext;

    @Override // com.elsavik.taibian.viewHolders.HomePopupCellViewHolder.HomePopupCellListener
    public void didSelectedWithItem(MenuCellItem menuCellItem) {
    }

    public HomePopupMenuAdapter(Context context) {
        this.mContext = context;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The parent is passed so the row gets the right layout params, but attachToRoot is false
        // because RecyclerView attaches the view itself.
        return new HomePopupCellViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_menu_home, viewGroup, false));
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ((HomePopupCellViewHolder) viewHolder).setMenuCellItem(this.items.get(i));
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        List<MenuCellItem> list = this.items;
        // A list that has not been set yet counts as empty rather than failing.
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemViewType(int i) {
        // Every row uses the same layout, so the view type is always 0.
        return 0;
    }

    public void updateItems(List<MenuCellItem> list) {
        // The list reference is kept, so any later edit to the caller's list shows only after
        // another notify.
        this.items = list;
        notifyDataSetChanged();
    }

    public List<MenuCellItem> getItems() {
        return this.items;
    }
}
