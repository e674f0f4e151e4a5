/*
 * One row of the popup menu. It inflates a row layout and shows a MenuCellItem's icon and title,
 * switching between a normal and a highlighted icon and text color. setMenuCellItem must be called
 * before the views are touched, because setupViews and setHighlight read the stored item. Each row
 * starts unhighlighted.
 */
package com.elsavik.taibian.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.dataModels.MenuCellItem;

public class HomePopupMenuCell extends FrameLayout {

    private ImageView logoIV;
    private TextView titleTV;

    private MenuCellItem menuCellItem;

    public HomePopupMenuCell(Context context) {
        super(context);
        initViews(context);
    }

    public HomePopupMenuCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public HomePopupMenuCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context){
        View mainView = View.inflate(context, R.layout.cell_menu_home, null);
        addView(mainView);

        logoIV = mainView.findViewById(R.id.logo_iv);
        titleTV = mainView.findViewById(R.id.title_tv);
    }

    public void setMenuCellItem(MenuCellItem item) {
        menuCellItem = item;
        setupViews();
    }

    /**
     * setHighlight(false) sets the normal icon again together with the normal text color, so the
     * row starts in its plain state.
     */
    private void setupViews() {
        logoIV.setImageResource(menuCellItem.logoId);
        titleTV.setText(menuCellItem.title);
        setHighlight(false);
    }

    /**
     * True shows selectedLogoId in the main color; false restores logoId with the dark color.
     */
    private void setHighlight(boolean isHighLightColor) {
        Context context = getContext();
        if (isHighLightColor) {
            logoIV.setImageResource(menuCellItem.selectedLogoId);
            titleTV.setTextColor(context.getColor(R.color.main_color));
        } else {
            logoIV.setImageResource(menuCellItem.logoId);
            titleTV.setTextColor(context.getColor(R.color.common_dark_color));
        }
    }
}
