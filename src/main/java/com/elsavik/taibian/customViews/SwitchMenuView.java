/*
 * Two-tab menu whose active tab is shown by swapping background images; setMenuIndex paints tab 0
 * or tab 1 as active. Pressing a tab's button only reports its index to SwitchMenuViewListener, so
 * the shown tab changes only when setMenuIndex is called. After layout, the first tab's bottom
 * margin is set to the second button's height.
 */
package com.elsavik.taibian.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.elsavik.taibian.R;

public class SwitchMenuView extends FrameLayout implements View.OnClickListener {

    //界面元素
    private View carMenuItem;
    private View oemMenuItem;
    private View carMenuBtn;
    private View oemMenuBtn;
    private ConstraintLayout constraintLayout;

    public interface SwitchMenuViewListener{
        void clickAtMenuIndex(int index);
    }

    /**
     * Gets 0 for the car button and 1 for the oem button; nothing is sent while it is null.
     */
    public SwitchMenuViewListener listener;

    //事件变量
    private int menuIndex;
    private boolean isLayout;

    public SwitchMenuView(Context context) {
        super(context);
        initViews(context);
    }

    public SwitchMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SwitchMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context){
        View v = View.inflate(context, R.layout.view_switch_menu_view, null);
        addView(v);

        constraintLayout = v.findViewById(R.id.main_view);
        carMenuItem = v.findViewById(R.id.car_menu_item);
        oemMenuItem = v.findViewById(R.id.oem_menu_item);
        carMenuBtn = v.findViewById(R.id.car_menu_btn);
        oemMenuBtn = v.findViewById(R.id.oem_menu_btn);

        carMenuBtn.setOnClickListener(this);
        oemMenuBtn.setOnClickListener(this);


        setMenuIndex(0);
    }

    /**
     * An index other than 0 or 1 is stored but leaves both backgrounds unchanged.
     */
    public void setMenuIndex(int index){
        menuIndex = index;
        if(menuIndex == 0){
            carMenuItem.setBackgroundResource(R.mipmap.tab_car_bg);
            oemMenuItem.setBackgroundResource(R.mipmap.tab_bg_off);
        }else if(menuIndex == 1){
            carMenuItem.setBackgroundResource(R.mipmap.tab_bg_off);
            oemMenuItem.setBackgroundResource(R.mipmap.tab_oem_bg);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // isLayout is not assigned in this class, so it stays false and the margin is applied
        // again each time the bounds change. The button's height is only known after layout, which
        // is why this runs here and not in initViews.
        if(changed && !isLayout){
            int margin = oemMenuBtn.getHeight();

            //按钮高度作为菜单项的底部边距
            ConstraintSet constraintSet = new ConstraintSet();
            // Cloning copies the current constraints first, so applying the set changes only this
            // one margin.
            constraintSet.clone(constraintLayout);
            constraintSet.setMargin(carMenuItem.getId(), ConstraintSet.BOTTOM, margin);
            constraintSet.applyTo(constraintLayout);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == carMenuBtn.getId()){
            if(listener != null){
                listener.clickAtMenuIndex(0);
            }
        }else if(v.getId() == oemMenuBtn.getId()){
            if(listener != null){
                listener.clickAtMenuIndex(1);
            }
        }
    }
}
