/*
 * Shows brands as a grouped list whose group 0 holds a single search-bar row and whose groups 1..n
 * map to groupItems[n-1], each with a section header. Every row is tagged "group,child" when it is
 * bound, and the touch and long-click handlers parse that tag back into a BrandInfo. A tap
 * released inside a row reports the brand to adapterListener. A long press opens a popup that adds
 * or removes the brand in the favorites database through BrandDBHelper, then notifies the
 * listener. The isLongTouch flag is shared between onLongClick and onTouch, so the release that
 * ends a long press does not also count as a tap.
 */
package com.elsavik.taibian.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.donkingliang.groupedadapter.holder.BaseViewHolder;
import com.elsavik.taibian.R;
import com.elsavik.taibian.dataModels.BrandInfo;
import com.elsavik.taibian.dataModels.GroupBrandInfo;
import com.elsavik.taibian.dbHelpers.BrandDBHelper;
import com.elsavik.taibian.managers.SettingManager;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BrandAdapter extends GroupedRecyclerViewAdapter  implements View.OnTouchListener , View.OnLongClickListener{
    static final int VIEW_TYPE_SEARCH = 0;   // 搜索
    static final int VIEW_TYPE_ITEM = 1;   // 普通


    /**
     * Set true in onLongClick and cleared only when the popup is dismissed; while it is true,
     * ACTION_UP still restores the row colours but skips selection.
     */
    private boolean isLongTouch; // 是否长按

    private Context mContext;

    private List<GroupBrandInfo> groupItems;
    private BrandDBHelper brandDBHelper;

    /**
     * Both views are captured from the most recent bind of group 0 and are read later by the focus
     * listener created in that bind.
     */
    private View searchBar;
    private EditText editText;


    /**
     * Optional; every call through it is null-checked, so leaving it unset just drops the events.
     */
    public BrandAdapterListener adapterListener;

    public BrandAdapter(Context context) {
        super(context);
        this.mContext = context;
    }

    public BrandAdapter(Context context, boolean hasHead) {
        super(context, hasHead);
        this.mContext = context;

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Always returns false, so the view's own touch handling still runs; long-click detection
        // depends on that, because it is what calls onLongClick.
        int action = event.getAction();

        // 按下背景改颜色
        BrandInfo brandInfo = getBrandInfoByView(v);

        TextView textView = (TextView) v.findViewById(R.id.brand_title);

        // Press shows the neutral highlight; cancel restores the colours from the checked flag
        // that the last bind computed.
        if(action == MotionEvent.ACTION_DOWN){
            v.setBackgroundResource(R.color.table_view_background_color);
            textView.setTextColor(Color.BLACK);
        }else if (action == MotionEvent.ACTION_CANCEL){
            if(brandInfo.checked){
                v.setBackgroundResource(R.color.main_color);
                textView.setTextColor(Color.WHITE);
            }else{
                v.setBackgroundResource(R.color.white);
                textView.setTextColor(Color.BLACK);
            }

        }

        // 弹起改颜色，去做响应事件, 长按不做处理
        if(action == MotionEvent.ACTION_UP){

            if(brandInfo.checked){
                v.setBackgroundResource(R.color.main_color);
                textView.setTextColor(Color.WHITE);
            }else{
                v.setBackgroundResource(R.color.white);
                textView.setTextColor(Color.BLACK);
            }

            // A release that ends a long press must not select the brand, since the popup menu is
            // handling that gesture.
            if(isLongTouch){
                return false;
            }

            float x = event.getX();
            float y = event.getY();

            int width = v.getWidth();
            int height = v.getHeight();
            // Only a release inside the row's bounds selects; with width 300, x = 310 means the
            // finger slid off and nothing happens.
            if ((x > 0) && (x < width) && (y > 0) && (y < height))
            {
                didSelectedWithCellView(v);
            }

        }

        return false;
    }


    /**
     * Splits the tag on commas; for example "3,5" gives group 3, child 5, which getBrandInfo maps
     * to groupItems[2].getItems()[5].
     */
    private BrandInfo getBrandInfoByView(View v){
        String   tag = (String)v.getTag();
        String[] tagArray = StringUtils.split(tag, ",");
        int group_index = Integer.parseInt(tagArray[0]);
        int child_index = Integer.parseInt(tagArray[1]);
        BrandInfo brandInfo = getBrandInfo(group_index, child_index);
        return brandInfo;
    }


    private void didSelectedWithCellView(View v){
        BrandInfo brandInfo = getBrandInfoByView(v);
        if(adapterListener !=null ) adapterListener.didSelectedWithBrandInfo(brandInfo);

    }

    @Override
    public int getGroupCount() {
        // Returns one extra group for the search bar; with no data the list still shows that
        // single search row.
        if(groupItems!=null){
            return groupItems.size()+1;
        }
        return 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Group 0 has exactly one child, the search bar; brand groups are shifted by one into
        // groupItems.
        if(groupPosition>=1){
            return groupItems.get(groupPosition-1).getItems().size();
        }
        return 1;
    }

    @Override
    public boolean hasHeader(int groupPosition) {
        // Only brand groups get a section header, so the search row sits above the first header.
        if(groupPosition>=1) return true;
        else return false;
    }

    @Override
    public boolean hasFooter(int groupPosition) {
        return false;
    }

    @Override
    public int getHeaderLayout(int viewType) {
        return R.layout.view_section;
    }

    @Override
    public int getFooterLayout(int viewType) {
        // Never used, because hasFooter is false for every group.
        return 0;
    }

    @Override
    public int getChildLayout(int viewType) {
        if(viewType == VIEW_TYPE_SEARCH ) return R.layout.cell_brand_search;
        else return R.layout.cell_brand;
    }

    @Override
    public void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition) {

        if(groupPosition>=1){
            TextView sectionTV = (TextView)holder.itemView.findViewById(R.id.section_title);
            String title = groupItems.get(groupPosition-1).firstLetter;
            // The heart marker is shown as the localized favorites title instead of the raw
            // symbol.
            if(title.equals("❤️")){
                String str_cn = mContext.getResources().getString(R.string.favorites);
                sectionTV.setText(str_cn);
            }else{
                sectionTV.setText(title);
            }
        }

    }

    @Override
    public void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition) {

    }

    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        // The view type returned here selects the layout in getChildLayout: the search cell for
        // group 0, the brand cell for all others.
        if(groupPosition == 0 ) return VIEW_TYPE_SEARCH;
        else return VIEW_TYPE_ITEM;
    }

    @Override
    public void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition) {


        if(groupPosition == 0 ){

            searchBar = holder.itemView.findViewById(R.id.search_bar);
            editText = (EditText)holder.itemView.findViewById(R.id.edit_text);
            // Any focus change makes the search bar container unfocusable; the listener is told
            // only when the edit text gains focus.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    searchBar.setFocusable(false);
                    searchBar.setFocusableInTouchMode(false);

                    if(adapterListener != null)
                        if(hasFocus) {
                            adapterListener.editBecomActive(editText);
                        }
                }
            });


        } else {

        TextView brandTV = (TextView)holder.itemView.findViewById(R.id.brand_title);
        BrandInfo brandInfo = groupItems.get(groupPosition-1).getItems().get(childPosition);
        brandTV.setText(brandInfo.brand_name);

        // Touch and long-click handlers are attached only to brand rows, so the search row,
        // although tagged "0,0", never reaches getBrandInfo.
        holder.itemView.setOnTouchListener(this);
        holder.itemView.setOnLongClickListener(this);

        // 当前选中的品牌高亮显示
        if(brandInfo.brand_id.equals(SettingManager.getInstance().current_brand_id)){
            holder.itemView.setBackgroundResource(R.color.main_color);
            brandTV.setTextColor(Color.WHITE);
            brandInfo.checked = true;
        }else{
            holder.itemView.setBackgroundResource(R.color.white);
            brandTV.setTextColor(Color.BLACK);
            brandInfo.checked = false;
        }

        }

        // The tag must be refreshed on each bind, because recycled views move to new positions.
        String   tag = groupPosition +","+ childPosition;
        holder.itemView.setTag(tag);

    }

    /**
     * Keeps the caller's list reference rather than a copy, so changes the caller makes later
     * appear on the next refresh.
     */
    public void updateGroupItems(List<GroupBrandInfo> items){
        this.groupItems = items;
        notifyDataChanged();

    }

    public List<GroupBrandInfo> getGroupItems(){
        return this.groupItems;

    }

    public interface BrandAdapterListener{
        void didSelectedWithBrandInfo(BrandInfo brandInfo);
        void editBecomActive(EditText editText);
        void addCollectWithBrandInfo(BrandInfo brandInfo);
        void cancelCollectWithBrandInfo(BrandInfo brandInfo);
    }

    public boolean onLongClick(View v){

        isLongTouch = true;
        // 取出路径
        String   tag = (String)v.getTag();
        String[] tagArray = StringUtils.split(tag, ",");
        final int group_index = Integer.parseInt(tagArray[0]);
        final int child_index = Integer.parseInt(tagArray[1]);
        BrandInfo brandInfo = getBrandInfo(group_index, child_index);

        // 弹出菜单
        PopupMenu popupMenu = new PopupMenu(mContext, v);
        // The menu offers "cancel" when the brand name is already in the favorites database, and
        // "add" otherwise.
        if(getBrandDBHelper().isContainName(brandInfo.brand_name)){
            popupMenu.getMenuInflater().inflate(R.menu.menu_brand_collect_cancel, popupMenu.getMenu());
        }else{
            popupMenu.getMenuInflater().inflate(R.menu.menu_brand_collect, popupMenu.getMenu());
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if(item.getItemId() == R.id.add_to_favorites){
                    addFavorite(group_index, child_index);

                }else if(item.getItemId() == R.id.unfavorite){
                    cancelFavorite(group_index, child_index);
                }

                return false;
            }
        });

        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                isLongTouch = false;
                // Rebinding the row after dismissal clears the pressed highlight that the long
                // press left on it.
                notifyChildChanged(group_index, child_index);

            }
        });

        popupMenu.show();
        // Returns true to consume the long click.
        return true;
    }

    private BrandInfo getBrandInfo(int group_index, int child_index){
        // Subtracting 1 skips the search group; a group_index of 0 would index -1.
        BrandInfo brandInfo = groupItems.get(group_index-1).getItems().get(child_index);
        return  brandInfo;
    }

    private void addFavorite(int group_index, int child_index){
        // 加入数据库并通知监听者
        BrandInfo brandInfo = getBrandInfo(group_index, child_index);
        // The brand is stored first, and only then is the listener notified, so it sees the
        // database already updated.
        getBrandDBHelper().insert(brandInfo);

        if(adapterListener != null) adapterListener.addCollectWithBrandInfo(brandInfo);

    }

    private void cancelFavorite(int group_index, int child_index){
        BrandInfo brandInfo = getBrandInfo(group_index, child_index);
        // Removal is by brand_id, while the menu choice in onLongClick checks by brand_name.
        getBrandDBHelper().deleteBrand(brandInfo.brand_id);
        if(adapterListener != null) adapterListener.cancelCollectWithBrandInfo(brandInfo);

    }

    private BrandDBHelper getBrandDBHelper(){
        // Created lazily on first use and then reused for the adapter's lifetime.
        if(brandDBHelper==null){
            String dbFileName = BrandDBHelper.getDbFileName();

            brandDBHelper = new BrandDBHelper(mContext, dbFileName);
        }
        return brandDBHelper;
    }

}
