/*
 * Wraps a given view in a RecyclerView holder without binding any data or attaching listeners.
 */
package com.elsavik.taibian.viewHolders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class HeaderFooterViewHolder extends RecyclerView.ViewHolder {

    public HeaderFooterViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
