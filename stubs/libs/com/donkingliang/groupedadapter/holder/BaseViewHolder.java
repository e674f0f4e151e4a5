/*
 * Stand-in for com.donkingliang.groupedadapter.holder.BaseViewHolder of the outside library
 * GroupedRecyclerViewAdapter (donkingliang), which no registry here serves. Only what the app
 * uses: the constructor and itemView.
 */
package com.donkingliang.groupedadapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
