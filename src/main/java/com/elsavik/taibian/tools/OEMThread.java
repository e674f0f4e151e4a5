/*
 * Filters a list of OEM names by case-insensitive substring on a background thread and reports the
 * matches, in list order, through onSearchOEMFinished on that thread. It uses the same
 * setKey-then-start loop as the brand and model searches.
 */
package com.elsavik.taibian.tools;

import java.util.ArrayList;
import java.util.List;

public abstract class OEMThread extends Thread {
    public List<String> allOEMItems;
    public String key;
    private volatile boolean isNeedSearch;

    @Override
    public void run() {
        super.run();

        while (true) {
            if (isInterrupted()) {
                // 线程被中断
                break;
            }
            if (!isNeedSearch) {
                // 无需搜索
                break;
            }
            // Reset before reading the key, so a key set during the pass starts a new pass.
            isNeedSearch = false;
            searchWithKey(this.key);
        }
    }

    @Override
    public synchronized void start() {
        super.start();

    }

    private void searchWithKey(String key) {
        List<String> tmpArray = this.allOEMItems;
        List<String> resultSearch = new ArrayList<>();

        try {
            // A null list or null key throws; the empty catch then skips the callback for that
            // pass.
            for (int i = 0; i < tmpArray.size(); i++) {
                String item = tmpArray.get(i);
                if (isMatchKey(item, key)) {
                    // key match
                    resultSearch.add(item);
                }
            }
            onSearchOEMFinished(resultSearch);
        } catch (Exception e) {

        }
    }



    public void setKey(String key) {
        this.key = key;
        isNeedSearch = true;
    }



    private boolean isMatchKey(String item, String key) {

        // 忽略大小写匹配OEM
        if (item.toLowerCase().indexOf(key.toLowerCase()) != -1) {
            return true;
        }


        return false;
    }

    public abstract void onSearchOEMFinished(List<String> results);
}
