/*
 * Lists model years for one brand and model and returns the one the user picks to the caller.
 * onCreate builds the list first and then loads the data. The intent supplies a JSON file path
 * plus brand_id and model_id, the file is parsed into YearsInfo records, and only records that
 * match both ids reach the adapter. A tap arrives through YearsAdapterListener and ends the screen
 * with RESULT_OK, carrying the chosen record.
 */
package com.elsavik.taibian;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.adapters.YearsAdapter;
import com.elsavik.taibian.customViews.CustomNavigationBar;
import com.elsavik.taibian.customViews.layoutManagers.CustomLinearLayoutManager;
import com.elsavik.taibian.dataModels.YearsInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YearsActivity extends JABaseActivity implements YearsAdapter.YearsAdapterListener {

    private RecyclerView recyclerView;
    private YearsAdapter yearsAdapter;
    /**
     * These filter keys are copied from the intent in initData; getItems compares against them, so
     * they must be set before it runs.
     */
    private String brand_id;
    private String model_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_years);

        initViews();
        initData();
    }

    private void initViews() {
        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle(getString(R.string.select_year));
        navigationBar.listener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                finish();
            }

            @Override
            public void rightButtonClick(View view) {

            }
        };
        recyclerView = findViewById(R.id.recycle_view);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        yearsAdapter = new YearsAdapter(this);
        yearsAdapter.adapterListener = this;
        recyclerView.setAdapter(yearsAdapter);
    }

    private void initData() {
        String fileName = getIntent().getStringExtra("filePath");
        brand_id = getIntent().getStringExtra("brand_id");
        model_id = getIntent().getStringExtra("model_id");
        List<YearsInfo> items = getItems(this, fileName);
        yearsAdapter.updateItems(items);
    }

    /**
     * Reads the file line by line into one string, dropping line breaks, which JSON parsing
     * tolerates. It then parses the text as a JSON array and keeps a record only when both its
     * brand_id and model_id equal the intent values; for example, a record with "3" and "7"
     * survives only when the extras are "3" and "7". Any read or parse error is printed and null
     * is returned instead of a list.
     */
    private List<YearsInfo> getItems(Context context, String fileName){
        List<YearsInfo> items;
        try {
            File file=new File(fileName);
            InputStream inputStream=new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            StringBuilder stringbuilder = new StringBuilder();
            while ((line = br.readLine()) != null) {
                stringbuilder.append(line);
            }
            inputStream.close();
            br.close();
            try {
                JSONArray array = new JSONArray(stringbuilder.toString());
                items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    YearsInfo yearsInfo = new YearsInfo(jsonObject);
                    // Both checks must pass; a record with the right brand but another model is
                    // skipped by the second check.
                    if (!yearsInfo.brand_id.equals(this.brand_id)) {
                        continue;
                    }
                    if (!yearsInfo.model_id.equals(this.model_id)) {
                        continue;
                    }
                    items.add(yearsInfo);
                }
                return items;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void didSelectedWithYearsInfo(YearsInfo yearsInfo) {
        // Reuses the launching intent, so the result carries its original extras along with
        // "years_info".
        Intent intent = getIntent();
        intent.putExtra("years_info", yearsInfo);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
