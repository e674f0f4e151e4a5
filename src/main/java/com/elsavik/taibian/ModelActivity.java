/*
 * Lists the models of one brand, read from a JSON file whose path and brand id arrive as intent
 * extras, and returns the chosen ModelInfo to the caller as an activity result. Loading keeps only
 * the models whose brand_id matches and also stores their raw JSON objects in modelsArray, which a
 * search thread filters as the user types. At most one ModelThread runs at a time; later
 * keystrokes only change its key. Its results are posted to the main thread and shown, or the full
 * list is reloaded when none match, and then the thread is dropped so the next keystroke starts a
 * new one. Clearing the search text reloads the list from the file.
 */
package com.elsavik.taibian;

import android.app.Activity;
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

import com.elsavik.taibian.adapters.ModelAdapter;
import com.elsavik.taibian.customViews.CustomNavigationBar;
import com.elsavik.taibian.customViews.layoutManagers.CustomLinearLayoutManager;
import com.elsavik.taibian.dataModels.ModelInfo;
import com.elsavik.taibian.tools.MainHandler;
import com.elsavik.taibian.tools.ModelThread;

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

public class ModelActivity extends JABaseActivity implements ModelAdapter.ModelAdapterListener {

    private RecyclerView recyclerView;
    private ModelAdapter modelAdapter;
    private ModelThread modelThread;
    private JSONArray modelsArray;
    private String brand_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_model);
        initViews();
        initData();
    }

    private void initViews(){
        CustomNavigationBar naviBar = (CustomNavigationBar) findViewById(R.id.navi_bar);
        naviBar.setTitle(getString(R.string.select_model));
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
        //设置垂直布局
        CustomLinearLayoutManager customLayoutManager = new CustomLinearLayoutManager(this);
        recyclerView.setLayoutManager(customLayoutManager);
        modelAdapter = new ModelAdapter(this);
        modelAdapter.adapterListener = this;
        recyclerView.setAdapter(modelAdapter);

    }

    private void initData(){
        String modelFilePath  = getIntent().getStringExtra("filePath");
        // brand_id must be set before getItems runs, because the filter compares every model
        // against it.
        brand_id = getIntent().getStringExtra("brand_id");
        List<ModelInfo> brandModels = getItems(this,modelFilePath);
        // When the file cannot be read or parsed, getItems returns null and that value is handed
        // to the adapter unchanged.
        modelAdapter.updateItems(brandModels);
    }

    /**
     * Joins all lines without their line breaks, which JSON parsing does not need, then keeps the
     * objects whose brand_id matches. For brand_id "12" and objects with brand ids 12, 7 and 12,
     * two ModelInfo items come back and modelsArray is rebuilt with the same two objects. Every
     * call replaces modelsArray, so a later search thread sees only the current brand's entries.
     */
    private List<ModelInfo> getItems(Context context,String modelFilePath){
        try {
            File file = new File(modelFilePath);
            //文件输入流
            InputStream inputStream = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line);

                }
                inputStream.close();
                reader.close();
                try {
                    JSONArray ja = new JSONArray(sb.toString());//获取数组形式的json
                    modelsArray = new JSONArray();
                    List<ModelInfo> items = new ArrayList<>();
                    if (ja != null){
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = ja.getJSONObject(i);//循环获取数组里面每一个对象
                            ModelInfo modelInfo = new ModelInfo(jo);
                            // The matching JSON object goes into modelsArray alongside its
                            // ModelInfo, so both stay in the same order and hold the same count.
                            if (modelInfo.brand_id.equals(brand_id)){
                                items.add(modelInfo);
                                modelsArray.put(jo);
                            }
                        }
                    }

                    return items;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when one of the exceptions above was caught.
        return null;

    }

    @Override
    public void didSelectedWithModelInfo(ModelInfo modelInfo) {
        // The launching intent is reused as the result, so the caller gets its own extras back
        // along with model_info.
        Intent intent = getIntent();
        intent.putExtra("model_info",  modelInfo);
        setResult(Activity.RESULT_OK, intent);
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
                // Only the search action is consumed; it just hides the keyboard, because
                // filtering already ran on each text change.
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
     * searchWithKey builds a fresh thread.
     */
    public void stopThread() {
        if (modelThread != null) {
            modelThread.interrupt();
            modelThread = null;
        }
    }


    private void searchWithKey(String key){
        // An empty key shows the brand's full list again by re-reading the file, which also
        // rebuilds modelsArray.
        if (TextUtils.isEmpty(key)){
            initData();
            return;
        }

        // A new thread is created only when none is running; while one runs, new keys reach it
        // through setKey alone.
        if (modelThread == null){
            modelThread = new ModelThread() {
                @Override
                public void onSearchDataFinished(List<ModelInfo> items) {
                    searchDataFinished(items);
                }
            };
            modelThread.modelsArray = modelsArray;
            modelThread.setKey(key);
            modelThread.start();
        }
        // On the first keystroke this repeats the key already set before start().
        modelThread.setKey(key);

    }


    /**
     * Called from the search thread, so the adapter update is posted to the main thread. An empty
     * result reloads the full list instead of showing nothing. Stopping the thread afterwards lets
     * the next keystroke start a new search.
     */
    private void searchDataFinished(List<ModelInfo> modelInfos){
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (modelInfos.size() > 0){
                    modelAdapter.updateItems(modelInfos);
                }else {
                    initData();
                }

                stopThread();
            }
        });
    }

}
