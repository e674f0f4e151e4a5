package com.elsavik.taibian;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.adapters.AboutAdapter;
import com.elsavik.taibian.interfaces.CellSelectedListener;
import com.elsavik.taibian.managers.UrlsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * About screen: the app version and logo in the header, then the terms and the privacy policy,
 * each opened as a web page.
 */
public class AboutActivity extends JABaseActivity implements CellSelectedListener {

    private RecyclerView recyclerView;

    private AboutAdapter aboutAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity_update is the shared list layout; initNavigationBar and the lookup of
        // recycle_view rely on its navi_bar and recycle_view ids.
        setContentView(R.layout.activity_update);
        initViews();
        initData();
    }

    private void initViews() {
        initNavigationBar(getString(R.string.about));

        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        aboutAdapter = new AboutAdapter(this);
        // The adapter reports row taps here, through didSelectedAtIndex, with the index of the
        // tapped item.
        aboutAdapter.cellSelectedListener = this;
        recyclerView.setAdapter(aboutAdapter);
    }

    /**
     * Item order decides the page each row opens: terms, then privacy.
     */
    private void initData() {
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.protocol));
        list.add(getString(R.string.privacy));

        aboutAdapter.updateItems(list);
    }

    @Override
    public void didSelectedAtIndex(int index) {
        String url;
        // Row 0 is the terms, as initData orders them; any other index opens the privacy page.
        if (index == 0) {
            url = UrlsManager.getInstance().getTermsUrl();
        } else {
            url = UrlsManager.getInstance().getPrivacyUrl();
        }
        Intent intent = new Intent(this, WebViewActivity.class);
        // The page address travels to WebViewActivity in the extra "webUrl".
        intent.putExtra("webUrl", url);
        startActivity(intent);
    }
}
