/*
 * Pages a fixed list of PhotosItemView objects in a ViewPager, using each view itself as its page
 * key.
 */
package com.elsavik.taibian.customViews.photosViewer;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class PhotosViewPagerAdapter extends PagerAdapter {

    /**
     * Held by reference, so the page count follows the list's current size.
     */
    private List<PhotosItemView> mListViews;

    public PhotosViewPagerAdapter(List<PhotosItemView> mListViews){//构造方法，参数是我们的页卡
        this.mListViews = mListViews;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same list entry that instantiateItem added for this position.
        container.removeView(mListViews.get(position));//删除页卡
    }

    /**
     * 这个方法用来实例化页卡
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        container.addView(mListViews.get(position), 0);//添加页卡

        // Returning the view itself makes isViewFromObject a plain identity check.
        return mListViews.get(position);
    }

    @Override
    public int getCount() {
        return  mListViews.size();//返回页卡的数量
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view==object;
    }
}
