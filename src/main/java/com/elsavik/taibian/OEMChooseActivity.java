/*
 * Lists the distinct OEM names for the supplier passed in as "supplier_info", lets the user filter
 * them by typing, and sends the chosen supplier and OEM pair as a local broadcast named
 * "kChooseOEMNotification" before finishing with RESULT_OK. The list is built on a background
 * thread from OEMManager's full OEM list; a loading spinner shows until the result is posted back
 * to the main thread. A supplier_id of "0" matches every OEM. Search runs on at most one OEMThread
 * at a time, fed the cached oemItems; its results are posted to the main thread and the thread is
 * then dropped, and empty search text restores the cached full list.
 */
package com.elsavik.taibian;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.adapters.OEMChooseAdapter;
import com.elsavik.taibian.customViews.CustomNavigationBar;
import com.elsavik.taibian.customViews.layoutManagers.CustomLinearLayoutManager;
import com.elsavik.taibian.dataModels.OEMInfo;
import com.elsavik.taibian.dataModels.SupplierInfo;
import com.elsavik.taibian.dataModels.SupplierOemInfo;
import com.elsavik.taibian.managers.OEMManager;
import com.elsavik.taibian.managers.SupplierManager;
import com.elsavik.taibian.tools.MainHandler;
import com.elsavik.taibian.tools.OEMThread;

import java.util.ArrayList;
import java.util.List;

import org.bramenix.circularprogress.CircularProgressView;

public class OEMChooseActivity extends JABaseActivity implements OEMChooseAdapter.OEMChooseAdapterListener {

    private RecyclerView recyclerView;
    private CircularProgressView loadingView;
    private ConstraintLayout mainView;
    private List<String> oemItems;
    private OEMChooseAdapter adapter;
    private OEMThread oemThread;
    private SupplierInfo supplierInfo;
    /**
     * Written by the scroll listener and read in onScrolled to tell user-driven scrolling from an
     * idle state.
     */
    private int scrollState; //0 静止，1：拖动中，2：惯性滑动中

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 键盘弹出时不调整布局
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        setContentView(R.layout.activity_oem_choose);
        initViews();
        loadData();
    }

    private void initViews(){
        // The supplier_info extra is required: its name titles the bar and its supplier_id drives
        // every filter, so a missing extra fails on the next line.
        supplierInfo = (SupplierInfo) getIntent().getSerializableExtra("supplier_info");
        CustomNavigationBar naviBar = (CustomNavigationBar) findViewById(R.id.navi_bar);
        naviBar.setTitle(supplierInfo.supplier);
        naviBar.listener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                finish();
            }

            @Override
            public void rightButtonClick(View sender) {

            }
        };

        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.d("scroll","newState:"+newState);
                scrollState = newState;
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A state above 0 means dragging (1) or settling (2), so onScrolled calls made
                // while the list is idle, such as after a layout pass, are skipped.
                if (scrollState > 0) {
                    handleScroll();
                }
            }
        });
        adapter = new OEMChooseAdapter(this);
        adapter.adapterListener = this;
        recyclerView.setAdapter(adapter);
        //设置垂直布局
        CustomLinearLayoutManager customLayoutManager = new CustomLinearLayoutManager(this);
        recyclerView.setLayoutManager(customLayoutManager);

        loadingView = (CircularProgressView)findViewById(R.id.circle_loading_view);
    }
    private void handleScroll(){

    }


    private void loadData(){
        // The spinner is shown on the main thread before the worker starts, so it is visible while
        // getOEMItems walks the full OEM list.
        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> oemList = getOEMItems();
                loadDataFinished(oemList);
            }
        }).start();
    }

    /**
     * Runs on the worker thread: the list is cached for later searches, and the spinner and
     * adapter changes are posted to the main thread.
     */
    private void loadDataFinished(final List<String> oemList){
        this.oemItems = oemList;
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                adapter.updateItems(oemList);
            }
        });
    }

    /**
     * Builds the distinct OEM names in first-seen order for this supplier. With supplier_id "3"
     * and entries (3,"A"), (5,"B"), (3,"A"), (3,"C") the result is ["A","C"]; with supplier_id "0"
     * it is ["A","B","C"]. A supplier_id that is not an integer throws NumberFormatException from
     * parseInt.
     */
    private List<String> getOEMItems(){
        List<OEMInfo> oemInfos = OEMManager.getInstance().getAllOEMItems(this);
        List<String> oemList = new ArrayList<>();
        for (int i = 0; i < oemInfos.size(); i++){
            OEMInfo oemInfo = oemInfos.get(i);
            int supplier_id = Integer.parseInt(supplierInfo.supplier_id);
            if ((oemInfo.supplier_id == supplier_id || supplier_id == 0 )&& !isContainOEM(oemInfo.oem,oemList)) {
                oemList.add(oemInfo.oem);
            }
        }
        return oemList;
    }

    /**
     * Linear scan with equals, so names differing only in case count as different OEMs.
     */
    private boolean isContainOEM(String oem, List<String> oemList){
        for (int i = 0; i < oemList.size(); i++){
            if (oemList.get(i).equals(oem)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the same supplier rule as getOEMItems and returns the first entry with that name, or
     * null if none matches. With supplier_id "0" this is whichever supplier lists the name first.
     */
    private OEMInfo getOEMInfoByOem(String oem){
        List<OEMInfo> oemInfos = OEMManager.getInstance().getAllOEMItems(this);
        for (int i = 0; i < oemInfos.size(); i++){
            OEMInfo oemInfo = oemInfos.get(i);
            if (oemInfo.oem.equals(oem) && (oemInfo.supplier_id == Integer.parseInt(supplierInfo.supplier_id) || Integer.parseInt(supplierInfo.supplier_id) == 0)) {
                return oemInfo;
            }
        }
        return null;
    }


    @Override
    public void didSelectedWithItem(String item) {
        OEMInfo oemInfo = getOEMInfoByOem(item);
        // The supplier is looked up from the matched entry's own supplier_id instead of the
        // passed-in supplierInfo, which matters when "0" was passed and the name belongs to a real
        // supplier.
        SupplierInfo supplierInfo = SupplierManager.getInstance().getSupplierItemById(oemInfo.supplier_id);
        SupplierOemInfo supplierOemInfo = new SupplierOemInfo();
        supplierOemInfo.supplier = supplierInfo.supplier;
        supplierOemInfo.oem = item;
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent("kChooseOEMNotification");
        intent.putExtra("supplierOemInfo",supplierOemInfo);
        manager.sendBroadcast(intent);

        // The selection travels only in the broadcast; the result just returns the launching
        // intent with RESULT_OK.
        setResult(Activity.RESULT_OK, getIntent());
        finish();

    }


    @Override
    public void editBecomActive(EditText editText) {
        CustomLinearLayoutManager layoutManager = (CustomLinearLayoutManager) recyclerView.getLayoutManager();
        // Scrolling is turned off and turned back on after 300 ms through the main handler.
        layoutManager.setScrollEnabled(false);
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                layoutManager.setScrollEnabled(true);
            }
        },300);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("text 1",s.toString());
                // Runs on every change to the text, with the field's whole current text as the
                // key.
                searchWithKey(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; it only hides the keyboard, because
                // filtering already ran on each change.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    hideSoftInput();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Interrupts the search thread and clears the reference, so the next non-empty key in
     * searchWithKey builds a new one.
     */
    public void stopThread() {
        if (oemThread != null) {
            oemThread.interrupt();
            oemThread = null;
        }
    }

    private void searchWithKey(String key){
        // Empty text goes through the same posting path with the cached full list, which also
        // stops any running search thread.
        if (TextUtils.isEmpty(key)){
            searchDataFinished(oemItems);
            return;
        }

        // A new thread is started only when none is running; while one runs, new keys reach it
        // through setKey alone.
        if (oemThread == null){
            oemThread = new OEMThread() {
                @Override
                public void onSearchOEMFinished(List<String> items) {
                    searchDataFinished(items);
                }
            };
            // The thread filters the cached list from loadDataFinished, not a fresh read from
            // OEMManager.
            oemThread.allOEMItems = oemItems;
            oemThread.setKey(key);
            oemThread.start();
        }
        oemThread.setKey(key);

    }


    /**
     * The parameter hides the field of the same name, so the adapter gets the search result while
     * the cached full list stays as it was.
     */
    private void searchDataFinished(final List<String> oemItems){
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                adapter.updateItems(oemItems);

                stopThread();
            }
        });
    }

    private SupplierInfo getSupplierBySupplierId(int supplier_id){
        return SupplierManager.getInstance().getSupplierItemById(supplier_id);
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Overrides the base activity's version to hide this screen's spinner.
     */
    @Override
    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

}
