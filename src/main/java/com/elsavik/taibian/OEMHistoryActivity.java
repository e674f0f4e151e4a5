/*
 * Shows saved supplier and OEM selections from a database helper whose file name depends on the
 * current country code, loading a first page by creation time and further pages through
 * pull-to-load. Pull-to-refresh reloads the first page, a menu entry deletes every record, and
 * tapping an entry returns it to the caller as "supplierOemInfo" and finishes. The empty
 * placeholder is updated after the first load and after clearing.
 */
package com.elsavik.taibian;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;
import com.elsavik.taibian.adapters.OEMHistoryAdapter;
import com.elsavik.taibian.customViews.CustomNavigationBar;
import com.elsavik.taibian.customViews.layoutManagers.CustomLinearLayoutManager;
import com.elsavik.taibian.customViews.layoutManagers.MySwipeRefreshLayout;
import com.elsavik.taibian.dataModels.SupplierOemInfo;
import com.elsavik.taibian.dbHelpers.SupplierOEMDBHelper;
import com.elsavik.taibian.managers.ProramDataManager;
import com.elsavik.taibian.tools.Dimen;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OEMHistoryActivity extends JABaseActivity implements OEMHistoryAdapter.HistoryAdapterListener {

    private RecyclerView recyclerView;
    private OEMHistoryAdapter historyAdapter;
    private MySwipeRefreshLayout refreshLayout;
    private SupplierOEMDBHelper dbHelper;
    private View emptyView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        initViews();
        initData();
    }

    private void initViews(){
        CustomNavigationBar naviBar = (CustomNavigationBar) findViewById(R.id.navi_bar);
        naviBar.setTitle(getString(R.string.history_record));
        // Must come before the listener is set; the menu opens from rightButtonClick with the
        // clicked view as anchor.
        setupRightButton(naviBar);
        naviBar.listener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                finish();
            }
            @Override
            public void rightButtonClick(View sender) {
                showMenu(sender);
            }
        };

        refreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swipeRefrensh);
        refreshLayout.setItemCount(20);
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        refreshLayout.setOnLoadListener(new MySwipeRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                loadMore();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        //设置垂直布局
        CustomLinearLayoutManager customLayoutManager = new CustomLinearLayoutManager(this);
        recyclerView.setLayoutManager(customLayoutManager);
        historyAdapter = new OEMHistoryAdapter(this);
        historyAdapter.adapterListener = this;
        recyclerView.setAdapter(historyAdapter);

        emptyView = (View) findViewById(R.id.empty_view);
    }

    /**
     * Builds a "more" icon and sets it as the navigation bar's right view; taps reach
     * rightButtonClick, which opens the history menu.
     */
    private void setupRightButton(CustomNavigationBar naviBar){
        // 创建一个FrameLayout的布局参数对象
        int width = Dimen.dpToPixel(27);
        int height = Dimen.dpToPixel(5);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        ImageView rightImv = new ImageView(this);
        rightImv.setImageResource(R.mipmap.top_more);
        params.gravity = Gravity.CENTER;
        naviBar.setRightBarView(rightImv);

    }

    /**
     * Opened once per activity; the database name comes from the country code current at first
     * use, so a later country change does not affect this screen's helper.
     */
    public SupplierOEMDBHelper getDbHelper(){
        if (dbHelper == null) {
            String countryCode = ProramDataManager.getInstance().getCurrent_country_code();
            String dbName = SupplierOEMDBHelper.getDbFileName(countryCode);
            dbHelper = new SupplierOEMDBHelper(this,dbName);
        }
        return dbHelper;
    }

    /**
     * The refresh spinner is cleared at once, and the first page is reloaded from the current
     * time; the empty view is not updated here.
     */
    private void refresh(){
        refreshLayout.setRefreshing(false);
        List<SupplierOemInfo> data =  getItems();
        historyAdapter.updateItems(data);
    }

    /**
     * Pages by timestamp: the last shown item's createTime is the cursor for the next query. With
     * an empty list nothing is loaded. The new rows are appended to the adapter's own list, which
     * is then passed back to it.
     */
    private void loadMore(){
        Log.d("refresh","loadMore");
        List<SupplierOemInfo> oldData = historyAdapter.getItems();
        if (oldData.size() > 0){
            SupplierOemInfo orderLast = oldData.get(oldData.size()-1);
            long orderTime = orderLast.createTime;
            List<SupplierOemInfo> moreData = getDbHelper().getItemsByCreateTime(orderTime);
            oldData.addAll(moreData);
            historyAdapter.updateItems(oldData);
        }
    }

    private void initData(){
        List<SupplierOemInfo> items =  getItems();
        historyAdapter.updateItems(items);

        checkEmpty();
    }

    /**
     * The query starts at the current time in milliseconds, so every record created before now is
     * a candidate for the first page.
     */
    private List<SupplierOemInfo> getItems(){
        Date now=new Date();
        long dataTime=now.getTime();
        List<SupplierOemInfo> data = getDbHelper().getItemsByCreateTime(dataTime);

        return data;
    }


      @Override
    public void didSelectedWithSupplierOemInfo(SupplierOemInfo supplierOemInfo) {
          // The launching intent is reused as the result, so the caller gets its own extras back
          // along with the chosen entry.
          Intent intent = getIntent();
          intent.putExtra("supplierOemInfo",  supplierOemInfo);
          setResult(Activity.RESULT_OK, intent);
          finish();
    }


    private void showMenu(View rightButton){
        PopupMenu popupMenu = new PopupMenu(this, rightButton, Gravity.RIGHT);  //参数分别为 上下文对象context、依附的View和对齐方式
        popupMenu.getMenuInflater().inflate(R.menu.menu_history, popupMenu.getMenu());  //menu的布局
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the clear-history item acts; the listener returns false for every item.
                if(item.getItemId()==R.id.clear_history){
                    clearup();
                }
                return false;
            }
        });
        popupMenu.show();
    }


    /**
     * Deletes every stored record, then shows an empty list and the empty view, without querying
     * the database again.
     */
    private void clearup(){
        getDbHelper().deleteAll();
        List<SupplierOemInfo> items = new ArrayList<>();
        historyAdapter.updateItems(items);

        checkEmpty();
    }

    private void checkEmpty(){
        // The empty view is shown exactly when the adapter holds no items.
        if (historyAdapter.getItems().size() == 0){
            emptyView.setVisibility(View.VISIBLE);
        }else {
            emptyView.setVisibility(View.GONE);
        }

    }

}
