/*
 * Shows the update management screen as a list of two rows, MCU update then car update; the rows
 * are plain strings handed to UpdateAdapter, and the back button closes the screen.
 */
package com.elsavik.taibian;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.adapters.UpdateAdapter;
import com.elsavik.taibian.customViews.CustomNavigationBar;

import java.util.ArrayList;
import java.util.List;

public class UpdateViewActivity extends JABaseActivity {

    private RecyclerView recyclerView;

    private UpdateAdapter updateAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        initViews();
        initData();
    }

    private void initViews() {
        CustomNavigationBar bar = (CustomNavigationBar) findViewById(R.id.navi_bar);
        bar.setTitle(getString(R.string.update_management));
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
        updateAdapter = new UpdateAdapter(this);
        recyclerView.setAdapter(updateAdapter);
    }

    private void initData() {
        String mcuUpdate = getString(R.string.mcu_update);
        String carUpdate = getString(R.string.car_update);

        List<String> list = new ArrayList<>();
        list.add(mcuUpdate);
        list.add(carUpdate);

        // Replaces the adapter's items with the two labels; what tapping a row does is decided by
        // UpdateAdapter.
        updateAdapter.updateItems(list);
    }
}
