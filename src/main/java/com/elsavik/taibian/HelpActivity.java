package com.elsavik.taibian;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.adapters.HelpAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Help screen with three fixed entries; the adapter opens each one's web page.
 */
public class HelpActivity extends JABaseActivity {

    private RecyclerView recyclerView;

    private HelpAdapter helpAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared list layout, with the navi_bar and recycle_view the lookups below need.
        setContentView(R.layout.activity_update);
        initViews();
        initData();
    }

    private void initViews() {
        initNavigationBar(getString(R.string.help));

        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        // No listener is set here, since the adapter handles a tap on an entry itself.
        helpAdapter = new HelpAdapter(this);
        recyclerView.setAdapter(helpAdapter);
    }

    /**
     * Item order decides the page each entry opens: install, help, then FAQ.
     */
    private void initData() {
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.install_guide));
        // The middle entry reuses the screen's title string.
        list.add(getString(R.string.help));
        list.add(getString(R.string.faq));

        helpAdapter.updateItems(list);
    }
}
