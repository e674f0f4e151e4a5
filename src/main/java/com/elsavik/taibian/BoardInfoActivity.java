package com.elsavik.taibian;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.adapters.BoardInfoAdapter;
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
        // The shared list layout; initNavigationBar needs its navi_bar and the lookup below its
        // recycle_view.
        setContentView(R.layout.activity_update);
        initViews();
        initData();
    }

    private void initViews() {
        initNavigationBar(getString(R.string.my_device));

        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        boardInfoAdapter = new BoardInfoAdapter(this);
        recyclerView.setAdapter(boardInfoAdapter);
    }

    /**
     * Without board info the list stays empty.
     */
    private void initData() {
        // Read once when the screen opens; info that arrives later does not refresh this screen.
        BoardInfo boardInfo = DataManager.getInstance().getBoardInfo();
        boardInfoAdapter.setBoardInfo(boardInfo);
    }
}
