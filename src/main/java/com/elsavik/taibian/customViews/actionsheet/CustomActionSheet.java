/*
 * Builds one text row per item in onCreate, so setActionSheetItems must be called before the sheet
 * is first shown. Only rows marked canSelected carry their index as a tag and react to taps. A tap
 * stores that index and dismisses the sheet, and onStop hands the stored value to the listener.
 */
package com.elsavik.taibian.customViews.actionsheet;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.customViews.dialogs.BottomBaseDialog;
import com.elsavik.taibian.dataModels.ActionSheetItem;
import com.elsavik.taibian.interfaces.CellSelectedListener;

import java.util.List;

/**
 * Bottom sheet of rows; row 0 is the header. When it closes, the listener gets the index of the
 * chosen row in the full list, or -1 when it closed with no choice.
 */
public class CustomActionSheet extends BottomBaseDialog implements View.OnClickListener {

    public CellSelectedListener listener;

    private List<ActionSheetItem> items;
    /**
     * Stays -1 unless a tagged row is tapped.
     */
    private int selectedIndex = -1;

    public CustomActionSheet(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setActionSheetItems(List<ActionSheetItem> items) {
        this.items = items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_action_sheet);
        // These fields belong to the base dialog and are filled before setupTouch runs.
        container = findViewById(R.id.container);
        contentView = findViewById(R.id.content_view);
        setupTouch();
        // The cancel button gets no tag here, so tapping it leaves selectedIndex unchanged.
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        LinearLayout listView = findViewById(R.id.list_view);
        for (int i = 0; i < items.size(); i++) {
            ActionSheetItem item = items.get(i);
            TextView cell = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.cell_action_sheet, listView, false);
            cell.setText(item.title);
            // setTextColor takes a colour value, so textColorId must hold a colour rather than a
            // resource id.
            cell.setTextColor(item.textColorId);
            // A checked item shows the radio check in place of its own right logo.
            int rightLogoId = item.checked ? R.mipmap.button_radio_check : item.rightLogoId;
            cell.setCompoundDrawablesWithIntrinsicBounds(item.logoId, 0, rightLogoId, 0);
            if (item.canSelected) {
                // The tag is the row's index in the full list, header included.
                cell.setTag(i);
                cell.setOnClickListener(this);
            }
            listView.addView(cell);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() != null) {
            // The tag holds a boxed Integer, which the cast unboxes.
            selectedIndex = (int) view.getTag();
        }
        dismiss();
    }

    /**
     * Runs on every way of closing: a row, the cancel button, back or a tap outside.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (listener != null) {
            listener.didSelectedAtIndex(selectedIndex);
        }
    }
}
