/*
 * Filters a JSON array of brands against a search key on a background thread and passes the
 * matches, grouped by first letter, to the subclass's onSearchDataFinished. Callers set
 * brandsArray, call setKey and then start. run keeps searching while setKey has flagged a new key,
 * and ends once a pass finishes with no new key pending. The callback runs on this worker thread.
 * A thread can be started only once, so after run returns a further setKey triggers nothing and a
 * new instance is needed.
 */
package com.elsavik.taibian.tools;

import android.util.Log;

import com.elsavik.taibian.dataModels.BrandInfo;
import com.elsavik.taibian.dataModels.GroupBrandInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BrandThread extends Thread {
    public JSONArray brandsArray;
    public String key;
    /**
     * Set by setKey and cleared by run; volatile so that a key set from another thread is seen by
     * the loop.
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
            // If setKey was not called before start, the loop exits at once and no callback fires.
            if (!isNeedSearch) {
                // 无需搜索
                break;
            }
            // Cleared before the key is read, so a setKey made during the pass or inside the
            // callback still causes another pass.
            isNeedSearch = false;
            searchWithKey(this.key);
        }
    }

    @Override
    public synchronized void start() {
        super.start();

    }

    /**
     * Linear search by exact, case-sensitive letter; returns null when no group has that letter
     * yet.
     */
    private GroupBrandInfo getGroupBrandInfoByFirstLetter(String firstletter, List<GroupBrandInfo> dataSources) {
        for (int i = 0; i < dataSources.size(); i++) {
            GroupBrandInfo tmpInfo = dataSources.get(i);
            if (tmpInfo.firstLetter.equals(firstletter)) {
                return tmpInfo;
            }
        }

        return null;
    }

    /**
     * Groups matching brands by first letter, keeping the order in which each letter first
     * appears. Any exception, such as a null array or bad JSON, is swallowed, so the callback is
     * skipped until the next setKey.
     */
    private void searchWithKey(String key) {
        // Read into a local once, so the whole pass walks the same array reference.
        JSONArray tmpArray = this.brandsArray;
        List<GroupBrandInfo> groupInfos = new ArrayList<>();
        try {
            for (int i = 0; i < tmpArray.length(); i++) {

                JSONObject tmpObj = tmpArray.getJSONObject(i);
                BrandInfo brandInfo = new BrandInfo(tmpObj);

                // Example: brands A1, B1, A2 matching in that order give groups [A: A1, A2] then
                // [B: B1].
                if (isMatchKey(brandInfo, key)) {
                    // key 匹配上
                    String firstLetter = brandInfo.getFirstLetter();

                    {
                        GroupBrandInfo groupBrandInfo = getGroupBrandInfoByFirstLetter(firstLetter, groupInfos);
                        boolean isNew = false;
                        if (groupBrandInfo == null) {
                            groupBrandInfo = new GroupBrandInfo();
                            isNew = true;
                        }
                        groupBrandInfo.firstLetter = firstLetter;
                        Log.d("firstLetter", firstLetter);

                        groupBrandInfo.getItems().add(brandInfo);

                        if (isNew) {
                            groupInfos.add(groupBrandInfo);
                        }
                    }

                }
            }
            onSearchDataFinished(groupInfos);
        } catch (Exception e) {

        }
    }



    public void setKey(String key) {
        this.key = key;
        isNeedSearch = true;
    }



    /**
     * Checks the brand name case-sensitively, then the lowercased full pinyin, then the initials
     * of its comma-separated syllables. An empty key matches every brand because indexOf of an
     * empty string is 0. A null key throws here.
     */
    private boolean isMatchKey(BrandInfo info, String key) {

        // 匹配品牌
        if (info.brand_name.indexOf(key) != -1) {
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

            // StringUtils.split drops empty tokens, so each piece has at least one character for
            // substring(0, 1). Example: pinyin "bao,ma" gives initials "bm", so the key "BM"
            // matches.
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

    public abstract void onSearchDataFinished(List<GroupBrandInfo> searchData);
}
