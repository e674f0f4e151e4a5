/*
 * Filters a JSON array of models against a search key on a background thread and passes the
 * matches, in array order, to onSearchDataFinished on that thread. Set modelsArray, call setKey,
 * then start. run repeats the search while setKey has flagged a new key and ends when none is
 * pending; after that the thread cannot be restarted.
 */
package com.elsavik.taibian.tools;

import android.util.Log;

import com.elsavik.taibian.dataModels.ModelInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ModelThread extends Thread {
    public JSONArray modelsArray;
    public String key;
    /**
     * volatile so that a setKey from another thread is seen by run.
     */
    private volatile boolean isNeedSearch;

    @Override
    public void run() {
        super.run();

        while (true) {
            if (isInterrupted()) {
                // 线程被中断
                break;
            }
            // Without a setKey before start, run ends immediately and no result is delivered.
            if (!isNeedSearch) {
                // 无需搜索
                break;
            }
            // The flag is cleared before the pass so that a key set during it runs another pass.
            isNeedSearch = false;
            searchWithKey(this.key);
        }
    }

    @Override
    public synchronized void start() {
        super.start();

    }

    /**
     * Any exception aborts the pass and is logged.
     */
    private void searchWithKey(String key) {
        JSONArray tmpArray = this.modelsArray;
        List<ModelInfo> modelInfos = new ArrayList<>();

        try {
            for (int i = 0; i < tmpArray.length(); i++) {

                JSONObject tmpObj = tmpArray.getJSONObject(i);
                ModelInfo modelInfo = new ModelInfo(tmpObj);

                if (isMatchKey(modelInfo, key)) {
                    modelInfos.add(modelInfo);
                }
            }
            onSearchDataFinished(modelInfos);
        } catch (Exception e) {
            Log.e("ModelThread", "search failed", e);
        }
    }



    public void setKey(String key) {
        this.key = key;
        isNeedSearch = true;
    }



    /**
     * Matching order: the model name case-sensitively, then the lowercased full pinyin, then the
     * initials of its comma-separated syllables. For example, pinyin "xin,kuan" gives "xk". An
     * empty key matches all models; a null key throws, which ends the pass in the logged catch.
     */
    private boolean isMatchKey(ModelInfo info, String key) {

        // 匹配型号
        if (info.model_name.indexOf(key) != -1) {
            return true;
        }

        // 匹配拼音

        {
            String wholeSpell = info.getPinyin().toLowerCase();
            Log.d("pinyin key",key);
            Log.d("pinyin pinyin",wholeSpell);
            if (wholeSpell.indexOf(key.toLowerCase()) != -1) {
                return true;
            }

            StringBuilder sBuilder = new StringBuilder();

            String[] tmps = StringUtils.split(wholeSpell, ",");
            for (int i = 0; i < tmps.length; i++) {
                String subString = tmps[i].substring(0, 1);
                subString = subString.toUpperCase();
                sBuilder.append(subString);
            }

            String shortSpell = sBuilder.toString().toLowerCase();
            Log.d("pinyin short",shortSpell);
            if (shortSpell.indexOf(key.toLowerCase()) != -1) {
                return true;
            }
        }

        return false;


    }

    public abstract void onSearchDataFinished(List<ModelInfo> results);
}
