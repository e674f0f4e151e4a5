/*
 * Serves a fixed list of prebuilt views to a ViewPager, one page per view at the same index. Pages
 * are added to the container when created and removed when destroyed. The view itself is the
 * page's key, so isViewFromObject is a plain identity check.
 */
package com.elsavik.taibian.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class ProgramAdapter extends PagerAdapter {
    private List<View> mListViews;

    public ProgramAdapter(List<View> list) {
        this.mListViews = list;
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    public void destroyItem(ViewGroup container, int index, Object object) {
        container.removeView(this.mListViews.get(index));
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    public Object instantiateItem(ViewGroup container, int index) {
        // Returning the same view as the key is what lets isViewFromObject match it by identity.
        container.addView(this.mListViews.get(index), 0);
        return this.mListViews.get(index);
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    public int getCount() {
        return this.mListViews.size();
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
