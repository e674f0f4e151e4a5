/*
 * Two-item tab bar. setMenuIndex picks background shapes for both items, and a tap on either item
 * reports its index to TabMenuViewListener without changing the selection itself. Index 0 is
 * applied when the view is built.
 */
package com.elsavik.taibian.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.elsavik.taibian.R;

public class TabMenuView extends FrameLayout implements View.OnClickListener {

    private View menuView1;
    private View menuView2;
    private int menuIndex;

    /**
     * Gets 0 for the first item and 1 for the second; taps are dropped while it is null.
     */
    public TabMenuViewListener listener;

    public TabMenuView(Context context) {
        super(context);
        initViews(context);
    }

    public TabMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public TabMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context){
        View v = View.inflate(context, R.layout.view_tab_menu_view, null);
        addView(v);

        menuView1 = v.findViewById(R.id.menu_item1);
        menuView2 = v.findViewById(R.id.menu_item2);

        menuView1.setOnClickListener(this);
        menuView2.setOnClickListener(this);

        setMenuIndex(0);
    }

    public void setMenuIndex(int index){
        menuIndex = index;
        // For index 0 the first item gets shape_tab1_normal and the second gets
        // shape_tab_selected, and index 1 mirrors this. Any other index is stored but changes no
        // background.
        if(menuIndex == 0){
            menuView1.setBackgroundResource(R.drawable.shape_tab1_normal);
            menuView2.setBackgroundResource(R.drawable.shape_tab_selected);
        }else if(menuIndex == 1){
            menuView2.setBackgroundResource(R.drawable.shape_tab2_normal);
            menuView1.setBackgroundResource(R.drawable.shape_tab_selected);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == menuView1.getId()){
            if(listener != null){
                listener.clickAtMenuIndex(0);
            }
        }else if(v.getId() == menuView2.getId()){
            if(listener != null){
                listener.clickAtMenuIndex(1);
            }
        }
    }

    public interface TabMenuViewListener{
        void clickAtMenuIndex(int index);
    }
}
