/*
 * Loads the first page at start from rows older than the present moment and reloads it on a pull
 * to refresh; when the refresh layout asks for more, the next page is appended below the last row
 * shown. Loading, paging and clearing share one database helper, made on first use. The navigation
 * bar's right button opens a menu whose clear item deletes every row and empties the list. The
 * empty view is updated after the first load and after clearing.
 */
package com.elsavik.taibian;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;
import com.elsavik.taibian.adapters.HistoryAdapter;
import com.elsavik.taibian.customViews.CustomNavigationBar;
import com.elsavik.taibian.customViews.layoutManagers.CustomLinearLayoutManager;
import com.elsavik.taibian.customViews.layoutManagers.MySwipeRefreshLayout;
import com.elsavik.taibian.dataModels.ComposeInfo;
import com.elsavik.taibian.dbHelpers.ComposeDBHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows the saved brand/model/year choices page by page from the database and returns the one
 * tapped in the extra compose_info.
 */
public class HistoryActivity extends JABaseActivity implements HistoryAdapter.HistoryAdapterListener {

    private RecyclerView recyclerView;
    private HistoryAdapter historyAdapter;
    /**
     * Drives both the pull-to-refresh and the load-more callbacks.
     */
    private MySwipeRefreshLayout refreshLayout;
    /**
     * Null until getDbHelper first runs.
     */
    private ComposeDBHelper dbHelper;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        initViews();
        initData();
    }

    private void initViews() {
        // The bar is set up here rather than through initNavigationBar, because this screen also
        // needs the right button and its menu.
        CustomNavigationBar naviBar = (CustomNavigationBar) findViewById(R.id.navi_bar);
        naviBar.setTitle(getString(R.string.history_record));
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
        // Pages hold 20 rows, as getItemsByCreateTime returns.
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
        CustomLinearLayoutManager customLayoutManager = new CustomLinearLayoutManager(this);
        recyclerView.setLayoutManager(customLayoutManager);
        historyAdapter = new HistoryAdapter(this);
        historyAdapter.adapterListener = this;
        recyclerView.setAdapter(historyAdapter);

        emptyView = (View) findViewById(R.id.empty_view);
    }

    private void setupRightButton(CustomNavigationBar naviBar) {
        ImageView rightImv = new ImageView(this);
        rightImv.setImageResource(R.mipmap.top_more);
        naviBar.setRightBarView(rightImv);
    }

    /**
     * Creates the helper on the first call and returns the same one afterwards.
     */
    public ComposeDBHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = new ComposeDBHelper(this, ComposeDBHelper.getDbFileName());
        }
        return dbHelper;
    }

    private void refresh() {
        // The spinner is stopped first; the list is then replaced by a freshly read first page, so
        // rows added by paging are dropped.
        refreshLayout.setRefreshing(false);
        List<ComposeInfo> data = getItems();
        historyAdapter.updateItems(data);
    }

    /**
     * The next page starts below the createTime of the last row shown.
     */
    private void loadMore() {
        // This is the adapter's own list: the new rows are added to it in place and then handed
        // back to the adapter.
        List<ComposeInfo> oldData = historyAdapter.getItems();
        // With nothing shown there is no last createTime, so no page is read.
        if (oldData.size() > 0) {
            ComposeInfo last = oldData.get(oldData.size() - 1);
            List<ComposeInfo> moreData = getDbHelper().getItemsByCreateTime(last.createTime);
            oldData.addAll(moreData);
            historyAdapter.updateItems(oldData);
        }
    }

    private void initData() {
        List<ComposeInfo> items = getItems();
        historyAdapter.updateItems(items);

        checkEmpty();
    }

    private List<ComposeInfo> getItems() {
        // The current time in milliseconds is the upper bound, so the first page starts with the
        // newest saved rows.
        long dataTime = new Date().getTime();
        return getDbHelper().getItemsByCreateTime(dataTime);
    }

    @Override
    public void didSelectedWithComposeInfo(ComposeInfo composeInfo) {
        // The launching intent is reused as the result, so the caller finds compose_info on the
        // intent it sent.
        Intent intent = getIntent();
        intent.putExtra("compose_info", composeInfo);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void showMenu(View rightButton) {
        // The menu is anchored to the right button and aligned to its right edge.
        PopupMenu popupMenu = new PopupMenu(this, rightButton, Gravity.RIGHT);
        popupMenu.getMenuInflater().inflate(R.menu.menu_history, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the clear item does anything; other menu ids are ignored.
                if (item.getItemId() == R.id.clear_history) {
                    clearup();
                }
                return false;
            }
        });
        popupMenu.show();
    }

    private void clearup() {
        // Rows are deleted from the database first, then the list is emptied, so the screen
        // matches the stored data.
        getDbHelper().deleteAll();
        List<ComposeInfo> items = new ArrayList<>();
        historyAdapter.updateItems(items);

        checkEmpty();
    }

    private void checkEmpty() {
        // Checks the adapter's list, not the database.
        if (historyAdapter.getItems().size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }
}
