/*
 * Shows the table of vehicle rows for the OEM page. It has a fixed header row, a RecyclerView with
 * scrolling turned off, and a loading spinner. The owner calls showLoading, then setItems with the
 * rows. Exactly one row is checked after a non-empty setItems: it starts on row 0, and
 * didSelectedAtIndex moves it when the adapter reports a tap. getSelectedComposeInfo returns the
 * first checked row, or null when nothing is checked.
 */
package com.elsavik.taibian.customViews.programViews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.adapters.OEMSupportAdapter;
import com.elsavik.taibian.customViews.layoutManagers.CustomLinearLayoutManager;
import com.elsavik.taibian.dataModels.ComposeInfo;
import com.elsavik.taibian.interfaces.CellSelectedListener;

import java.util.List;

import org.bramenix.circularprogress.CircularProgressView;

public class OEMSupportTableView extends FrameLayout implements CellSelectedListener {

    private OEMSupportCell headerCell;
    private RecyclerView recyclerView;
    private CircularProgressView loadingView;
    private OEMSupportAdapter adapter;
    private int currentPosition = 0;
    private int total;
    private int updateIndex;

    public OEMSupportTableView(Context context) {
        super(context);
        initViews(context);
    }

    public OEMSupportTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public OEMSupportTableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Called from every constructor, so the header, list and spinner exist before any public
     * method can be called.
     */
    private void initViews(Context context){
        Log.d("vinceaa","initViews bb0");
        View view = View.inflate(context, R.layout.view_oem_support_table_view,null);
        addView(view);
        Log.d("vinceaa","initViews bb1");
        loadingView = (CircularProgressView)findViewById(R.id.circle_loading_view);
        headerCell = (OEMSupportCell)findViewById(R.id.header_cell);
        recyclerView = (RecyclerView)findViewById(R.id.recycle_view);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(context);
        // Scrolling is turned off on the layout manager; the list itself does not scroll.
        layoutManager.setScrollEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new OEMSupportAdapter(context);
        adapter.cellSelectedListener = this;
        recyclerView.setAdapter(adapter);
        Log.d("vinceaa","initViews bb2");
        initData();
        Log.d("vinceaa","initViews bb3");
    }

    /**
     * The header row reuses ComposeInfo and fills it with localized column labels instead of
     * vehicle data.
     */
    private void initData(){
        Context context = getContext();
        ComposeInfo composeInfo = new ComposeInfo();
        composeInfo.brand_id = "0";
        composeInfo.brand_name = context.getString(R.string.brand);
        composeInfo.model_name = context.getString(R.string.model);
        composeInfo.years_name = context.getString(R.string.years);
        headerCell.setComposeInfo(composeInfo);
    }

    /**
     * Hides the spinner, then checks row 0 and clears the rest. With an empty list nothing is
     * checked, so getSelectedComposeInfo returns null.
     */
    public void setItems(List<ComposeInfo> composeInfos){
        hideLoading();
        for(int i = 0;i < composeInfos.size();i++){
            ComposeInfo composeInfo = composeInfos.get(i);
            if(i == 0){
                composeInfo.checked = true;
            }else{
                composeInfo.checked = false;
            }
        }
        adapter.updateItems(composeInfos);
    }

    /**
     * Reads the adapter's current items and returns the first with checked set, so the table must
     * already be filled for a non-null result.
     */
    public ComposeInfo getSelectedComposeInfo(){
        List<ComposeInfo> composeInfos = adapter.getItems();
        for(int i = 0;i < composeInfos.size();i++){
            ComposeInfo composeInfo = composeInfos.get(i);
            if(composeInfo.checked){
                return composeInfo;
            }
        }

        return null;
    }

    public void showLoading(){
        loadingView.setVisibility(VISIBLE);
    }

    public void hideLoading(){
        loadingView.setVisibility(GONE);
    }

    /**
     * Checks only the tapped row and clears all others. For example, with rows 0 to 2 and row 0
     * checked, a tap on row 2 leaves only row 2 checked. An out-of-range position clears every
     * row. The whole list is then redrawn with notifyDataSetChanged.
     */
    @Override
    public void didSelectedAtIndex(int position) {
        List<ComposeInfo> composeInfos = adapter.getItems();
        for(int i = 0;i < composeInfos.size();i++){
            ComposeInfo composeInfo = composeInfos.get(i);
            if(i == position){
                composeInfo.checked = true;
            }else{
                composeInfo.checked = false;
            }
        }

        adapter.notifyDataSetChanged();
    }
}
