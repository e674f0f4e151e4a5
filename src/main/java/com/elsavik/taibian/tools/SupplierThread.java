/*
 * A worker thread that filters allSupplierItems by a case-insensitive substring of each item's
 * supplier field and passes the matches to the subclass callback on this thread. Callers set
 * allSupplierItems and call setKey before start. run then keeps searching while new keys arrive
 * and ends when no search is pending or the thread is interrupted. As with any Thread, it cannot
 * be started again once run returns.
 */
package com.elsavik.taibian.tools;

import com.elsavik.taibian.dataModels.SupplierInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class SupplierThread extends Thread {
    public String key;
    public List<SupplierInfo> allSupplierItems;
    /**
     * Starts false, so starting the thread without a prior setKey makes run exit at once with no
     * search.
     */
    private volatile boolean isNeedSearch;

    @Override
    public void run() {
        super.run();
        // The flag is cleared before each search, so a setKey during a search triggers another one;
        // the flag is volatile, so updates from other threads are seen.
        while (true) {
            if (this.isInterrupted()) {
                break;
            }
            if (isNeedSearch) {
                isNeedSearch = false;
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
            // A null list, supplier name or key throws inside this try; the stack trace is printed
            // and the callback is skipped for that search.
            for (int i = 0; i < allSupplierItems.size(); i++) {
                SupplierInfo item = allSupplierItems.get(i);
                String fieldName = item.supplier;
                if (isMatchKey(fieldName, key)) {
                    newItems.add(item);
                }
            }
            onSearchSupplierFinished(newItems);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setKey(String key) {
        this.key = key;
        this.isNeedSearch = true;
    }

    /**
     * For example, "Acme Ltd" with key "ME" lowercases to "acme ltd" and "me", and indexOf returns
     * 2, so it matches. An empty key matches every name because indexOf("") is 0.
     */
    private boolean isMatchKey(String fName, String key) {
        int i = fName.toLowerCase().indexOf(key.toLowerCase());
        return i != (-1);
    }

    public abstract void onSearchSupplierFinished(List<SupplierInfo> newItems);
}
