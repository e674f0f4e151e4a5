/*
 * Lists suppliers so the user can pick one, filters that list as the user types, and hands the
 * choice to a follow-up screen. onCreate builds the views, then loadData fetches all suppliers on
 * a plain background thread, puts a synthetic "all" entry first and posts the result to the main
 * thread through MainHandler. A search field feeds each typed key to a SupplierThread that filters
 * allSupplierItems; its result is posted back to the adapter and the thread is then dropped. When
 * a launched screen returns RESULT_OK under kOEM_Request_code, this screen closes as well.
 */
package com.elsavik.taibian;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.adapters.SupplierAdapter;
import com.elsavik.taibian.customViews.CustomNavigationBar;
import com.elsavik.taibian.customViews.layoutManagers.CustomLinearLayoutManager;
import com.elsavik.taibian.dataModels.OEMInfo;
import com.elsavik.taibian.dataModels.SupplierInfo;
import com.elsavik.taibian.managers.OEMManager;
import com.elsavik.taibian.managers.SupplierManager;
import com.elsavik.taibian.tools.MainHandler;
import com.elsavik.taibian.tools.SupplierThread;

import java.util.List;

import org.bramenix.circularprogress.CircularProgressView;

public class SuppliersActivity extends JABaseActivity implements SupplierAdapter.SupplierAdapterListener {

    /**
     * Used by both showHistoryActivity and didSelectedWithItem, so onActivityResult cannot tell
     * the two child screens apart.
     */
    static final int kOEM_Request_code = 1000;

    private RecyclerView recyclerView;

    private SupplierAdapter supplierAdapter;

    /**
     * Non-null only while a search is running; searchWithKey creates it lazily and stopThread
     * clears it, so at most one search thread exists at a time.
     */
    private SupplierThread supplierThread;

    /**
     * Complete list with the "all" entry at index 0; restored when the search key is emptied and
     * handed to each new search thread as its source.
     */
    private List<SupplierInfo> allSupplierItems;

    private CircularProgressView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suppliers);
        initViews();
        initData();
    }

    private void initViews() {
        CustomNavigationBar bar = (CustomNavigationBar) findViewById(R.id.navi_bar);
        bar.setTitle(getString(R.string.choose_supplier));
        bar.listener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void rightButtonClick(View v) {

            }

            @Override
            public void leftButtonClick(View v) {
                finish();
            }
        };

        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        supplierAdapter = new SupplierAdapter(this);
        supplierAdapter.adapterListener = this;
        recyclerView.setAdapter(supplierAdapter);

        CustomLinearLayoutManager linearLayoutManager = new CustomLinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        loadingView = (CircularProgressView)findViewById(R.id.circle_loading_view);
    }

    private void initData() {
        loadData();
    }

    private void loadData() {

        final String supplier = getString(R.string.all_ome);

        showLoading();

        final Context context = this;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread; the returned list is changed in place below, so
                // getAllItems must return a modifiable list.
                List<SupplierInfo> supplierItems = SupplierManager.getInstance().getAllItems(context);
                // Synthetic first row labelled with the all_ome string and id "0", placed before
                // the real suppliers.
                SupplierInfo info = new SupplierInfo();
                info.supplier = supplier;
                info.supplier_id = "0";
                supplierItems.add(0, info);

                loadDataFinished(supplierItems);
            }
        }).start();

    }

    private void loadDataFinished(final List<SupplierInfo> supplierInfos) {
        // Stored on the loader thread before the UI post, so later searches can use the full list.
        allSupplierItems = supplierInfos;
        // Views may only be changed on the main thread, hence the post for hiding the spinner and
        // filling the adapter.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                supplierAdapter.updateItems(supplierInfos);
            }
        });
    }

    private void showHistoryActivity() {
        Intent intent = new Intent(this, HistoryActivity.class);
        startActivityForResult(intent, kOEM_Request_code);
    }

    @Override
    public void didSelectedWithItem(SupplierInfo info) {
        Intent intent = new Intent(this, OEMChooseActivity.class);
        intent.putExtra("supplier_info", info);
        startActivityForResult(intent, kOEM_Request_code);
    }

    private OEMInfo getOEMInfoByOem(String oem) {
        return OEMManager.getInstance().getOEMItemsByOem(oem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Because both child screens share one request code, a RESULT_OK from either finishes this
        // list too; a cancel leaves it open.
        if (resultCode == RESULT_OK && requestCode == kOEM_Request_code) {
            finish();
        }
    }

    public void editBecomActive(final EditText edit) {

        // Scrolling is paused for 300 ms right after the field becomes active and turned back on
        // by a delayed post on the main handler.
        final CustomLinearLayoutManager layoutManager = (CustomLinearLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setScrollEnabled(false);
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                layoutManager.setScrollEnabled(true);
            }
        }, 300);

        // Every text change, including deleting back to an empty field, is fed to searchWithKey.
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("text 1", s.toString());
                searchWithKey(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key only hides the keyboard and consumes the action;
                // filtering already happened while typing.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideSoftInput();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Interrupts and forgets the current search thread; called after each finished search so the
     * next key starts a fresh thread.
     */
    public void stopThread() {
        if (supplierThread != null) {
            supplierThread.interrupt();
            supplierThread = null;
        }
    }

    private void searchWithKey(String key) {
        // Empty key: no thread is used and the full list is shown again, for example after the
        // user clears the field.
        if (TextUtils.isEmpty(key)) {
            searchDataFinished(allSupplierItems);
            return;
        }
        // The first non-empty key starts a thread seeded with the full list; later keys while it
        // runs only replace its key through setKey.
        if (supplierThread == null) {
            supplierThread = new SupplierThread() {
                @Override
                public void onSearchSupplierFinished(List<SupplierInfo> items) {
                    searchDataFinished(items);
                }
            };
            supplierThread.allSupplierItems = allSupplierItems;
            supplierThread.start();
        }
        supplierThread.setKey(key);
    }

    /**
     * Posts the list to the adapter on the main thread, then drops the search thread; on the
     * empty-key path stopThread just ends any search still running.
     */
    private void searchDataFinished(final List<SupplierInfo> supplierItems) {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                supplierAdapter.updateItems(supplierItems);
                stopThread();
            }
        });
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

}
