/*
 * Shows a list of titles in UpdateCommonViewHolder rows and acts as each row's selection listener.
 * Every holder is tagged with its position; a selection maps index 0, 1 and 2 to the install, help
 * and FAQ URLs from UrlsManager and opens WebViewActivity with that URL.
 */
package com.elsavik.taibian.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.WebViewActivity;
import com.elsavik.taibian.managers.UrlsManager;
import com.elsavik.taibian.viewHolders.UpdateCommonViewHolder;

import java.util.List;

public class HelpAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements UpdateCommonViewHolder.UpdateCommonViewHolderLisenter {

    private Context mContext;
    private List<String> items;


    public HelpAdapter(Context context){
        mContext = context;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_update_common, parent, false);
        UpdateCommonViewHolder viewHolder = new UpdateCommonViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        UpdateCommonViewHolder viewHolder = (UpdateCommonViewHolder) holder;
        viewHolder.setTitle(items.get(position));
        // The adapter registers itself on each bind, so didSelectedWithTag receives the tag set
        // just below.
        viewHolder.cellLisenter = this;
        viewHolder.setTag(""+position);
    }


    @Override
    public int getItemCount() {
        if(items!=null) return items.size();
        return 0;
    }

    public void updateItems(List<String> items){
        this.items = items;
        notifyDataSetChanged();
    }
    public List<String> getItems(){
        return this.items;
    }


    @Override
    public void didSelectedWithTag(Object object) {

        // The tag is the position string; any index other than 0, 1 or 2 leaves url empty, and the
        // activity is still opened.
        int index = Integer.parseInt((String)object);
        String url = "";

        if(index == 0 )
            url = UrlsManager.getInstance().getInstallUrl();

        else if(index ==1 )
            url = UrlsManager.getInstance().getHelpUrl();

        else if (index == 2)
            url = UrlsManager.getInstance().getFaqUrl();

        showWebActivity(url);
    }

    private void showWebActivity(String url){

        Intent intent = new Intent(mContext, WebViewActivity.class);
        // The URL travels to the activity as a string extra under the key "webUrl".
        intent.putExtra("webUrl", url);
        mContext.startActivity(intent);
    }


}
