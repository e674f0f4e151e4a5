package com.elsavik.taibian;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.adapters.BoardInfoAdapter;
import com.elsavik.taibian.customViews.CustomNavigationBar;
import com.elsavik.taibian.dataModels.BoardInfo;
import com.elsavik.taibian.managers.DataManager;

/**
 * Shows the connected tool's board info as the home screen last received it; no new request is
 * sent, so the home screen stays the board info listener.
 */
public class BoardInfoActivity extends JABaseActivity {

    private RecyclerView recyclerView;

    private BoardInfoAdapter boardInfoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        initViews();
        initData();
    }

    private void initViews() {
        CustomNavigationBar bar = (CustomNavigationBar) findViewById(R.id.navi_bar);
        bar.setTitle(getString(R.string.my_device));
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
        boardInfoAdapter = new BoardInfoAdapter(this);
        recyclerView.setAdapter(boardInfoAdapter);
    }

    /**
     * Without board info the list stays empty.
     */
    private void initData() {
        BoardInfo boardInfo = DataManager.getInstance().getBoardInfo();
        boardInfoAdapter.setBoardInfo(boardInfo);
    }
}
