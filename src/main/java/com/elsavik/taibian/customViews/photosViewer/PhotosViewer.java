/*
 * Keeps a list of OEMInfo items and a starting index on a lazily created singleton and opens
 * PhotosViewerActivity. Callers read the stored values back with getItems and getCurrentIndex.
 */
package com.elsavik.taibian.customViews.photosViewer;

import android.content.Context;
import android.content.Intent;

import com.elsavik.taibian.PhotosViewerActivity;
import com.elsavik.taibian.dataModels.OEMInfo;

import java.util.List;

public class PhotosViewer {

    private List<OEMInfo> items;
    private int currentIndex;

    public static PhotosViewer getInstance() {
        if (singleton == null) {
            // Double-checked locking on the class. The volatile field makes the second read see a
            // fully built instance.
            synchronized (PhotosViewer.class) {
                if (singleton == null) {
                    singleton = new PhotosViewer();
                }
            }
        }

        return singleton;
    }

    public void resetInstance() {
        // The next getInstance call creates a fresh, empty instance, while holders of the old one
        // keep its items.
        singleton = null;
    }

    private volatile static PhotosViewer singleton = null;

    /**
     * Because the constructor is public, instances can exist outside the singleton. show only
     * affects the instance it is called on.
     */
    public PhotosViewer() {

    }

    public List<OEMInfo> getItems() {
        return this.items;
    }

    public int getCurrentIndex() {
        return  this.currentIndex;
    }

    public void show(Context context, List<OEMInfo> items, int currentIndex) {
        this.items = items;
        this.currentIndex = currentIndex;

        // No extras are put on the intent, so the items and the index stay on this object.
        Intent intent = new Intent(context, PhotosViewerActivity.class);
        context.startActivity(intent);
    }
}
