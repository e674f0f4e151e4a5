/*
 * Shows the OEM entries held by the PhotosViewer singleton as swipeable pages, opening at the
 * singleton's stored current index. Each page is a PhotosItemView built from one OEMInfo, and the
 * navigation title follows the current entry's oem field. Leaving a page resets that page's photo
 * zoom after a short delay, and the left bar button closes the screen.
 */
package com.elsavik.taibian;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.luck.picture.lib.photoview.PhotoView;
import com.elsavik.taibian.customViews.CustomNavigationBar;
import com.elsavik.taibian.customViews.photosViewer.PhotosItemView;
import com.elsavik.taibian.customViews.photosViewer.PhotosViewPagerAdapter;
import com.elsavik.taibian.customViews.photosViewer.PhotosViewer;
import com.elsavik.taibian.dataModels.OEMInfo;
import com.elsavik.taibian.tools.MainHandler;

import java.util.ArrayList;
import java.util.List;

public class PhotosViewerActivity extends JABaseActivity {


  /**
   * Built in the same order as the PhotosViewer items, so currentIndex addresses both lists.
   */
  private List<PhotosItemView> photosItemViews;

    private CustomNavigationBar navigationBar;
    private ViewPager mViewPager;
    /**
     * Index of the page shown; taken from PhotosViewer at setup, then updated by page changes.
     */
    private int currentIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photos_viewer);
        initViews();
    }
    //初始化界面
    private void initViews() {
        navigationBar = (CustomNavigationBar)findViewById(R.id.navi_bar);
        navigationBar.listener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View v) {
                PhotosViewerActivity.this.finish();
            }

            @Override
            public void rightButtonClick(View v) {
            }
        };

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
              setSelectedIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        setupViews();
    }
    // 设置数据
    private void setupViews() {
        List<OEMInfo> items = PhotosViewer.getInstance().getItems();
        // With no items the pager gets no adapter, photosItemViews stays null and the title is
        // left unset.
        if (items == null) return;
        List<PhotosItemView> photoItemViews = new ArrayList<>();
        for (int i = 0; i < items.size() ; i++) {
            OEMInfo oemInfo = items.get(i);
            PhotosItemView photosItemView = new PhotosItemView(this);
            photosItemView.setOemInfo(oemInfo);
            photoItemViews.add(photosItemView);
        }
        currentIndex = PhotosViewer.getInstance().getCurrentIndex();
        this.photosItemViews = photoItemViews;
        mViewPager.setAdapter(new PhotosViewPagerAdapter(photoItemViews));
        // false jumps straight to the stored page without animation; updatePage then sets its
        // title.
        mViewPager.setCurrentItem(currentIndex, false);
        updatePage();
    }
    // 更新当前界面显示
    private void updatePage() {
        // Reads the singleton's list again, so it must still match the list the pages were built
        // from.
        OEMInfo oemInfo = PhotosViewer.getInstance().getItems().get(currentIndex);
        navigationBar.setTitle(oemInfo.oem);
    }
    // 标记选中
    private void setSelectedIndex(int index) {
        if (currentIndex != index) {
            // Captures the page being left before currentIndex moves, so the zoom reset targets
            // the old photo.
            PhotosItemView view = photosItemViews.get(currentIndex);
          final PhotoView photoView = view.getPhotoView();
            // 滑动时重置缩放比例
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    photoView.setScale(1f, false);
                }
            }, 100);

            currentIndex = index;
        }
        updatePage();
    }
}
