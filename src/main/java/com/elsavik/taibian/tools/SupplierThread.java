package com.elsavik.taibian.tools;

import com.elsavik.taibian.dataModels.SupplierInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the search again while setKey keeps asking for one, and stops once a search has finished
 * with no new request or the thread is interrupted.
 */
public abstract class SupplierThread extends Thread {
    public String key;
    public List<SupplierInfo> allSupplierItems;
    private boolean isNeedSearch;

    @Override
    public void run() {
        super.run();
        // If setKey runs during a search, the flag may be cleared after it and the new key missed;
        // the flag is not volatile, so updates from other threads may also go unseen.
        while (true) {
            if (this.isInterrupted()) {
                break;
            }
            if (isNeedSearch) {
                searchWithKey(key);
            } else {
                break;
            }
        }
    }

    @Override
    public synchronized void start() {
        super.start();
    }

    private void searchWithKey(String key) {
        List<SupplierInfo> newItems = new ArrayList<SupplierInfo>();
        try {
            for (int i = 0; i < allSupplierItems.size(); i++) {
                SupplierInfo item = allSupplierItems.get(i);
                String fieldName = item.supplier;
                if (isMatchKey(fieldName, key)) {
                    newItems.add(item);
                }
            }
            isNeedSearch = false;
            onSearchSupplierFinished(newItems);
        } catch (Exception e) {}
    }

    public void setKey(String key) {
        this.key = key;
        this.isNeedSearch = true;
    }

    /**
     * Case-insensitive substring match; an empty key matches every name.
     */
    private boolean isMatchKey(String fName, String key) {
        int i = fName.toLowerCase().indexOf(key.toLowerCase());
        return i != (-1);
    }

    public abstract void onSearchSupplierFinished(List<SupplierInfo> newItems);
}
