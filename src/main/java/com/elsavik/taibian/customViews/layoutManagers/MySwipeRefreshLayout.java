/*
 * Adds a load-more callback to a pull-to-refresh layout. Once its list child is scrolled to the
 * last item after an upward drag, OnLoadListener.onLoad is called and loading is flagged until the
 * caller clears it. On layout passes it looks up the first ListView or RecyclerView child and
 * attaches a scroll listener. dispatchTouchEvent records the press and release coordinates, which
 * decide whether the gesture counts as an upward move. Both scroll-state changes and move events
 * ask canLoad, and loadData fires only when the last release set isMove.
 */
package com.elsavik.taibian.customViews.layoutManagers;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.baoyz.widget.PullRefreshLayout;

public class MySwipeRefreshLayout extends PullRefreshLayout {

    public interface OnLoadListener {
        void onLoad();
    }

    private ListView mListView;
    private RecyclerView mRecyclerView;

    private View mViewFooter;

    /**
     * Press (d) and release (u) coordinates of the latest gesture, in this layout's pixels.
     */
    private int dX = 0, dY = 0, uX = 0, uY = 0;
    private boolean isMove = false;

    private int mTouchSlop;

    private boolean isLoading = false;
    private OnLoadListener mOnLoadListener;

    /**
     * Minimum number of items the adapter must hold before the bottom counts. The default of -1
     * means no minimum for a ListView.
     */
    private int mItemCount = -1;

    public MySwipeRefreshLayout(Context context) {
        super(context);
    }

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Runs on every layout until a list child is found, then stops.
        if (mListView == null && mRecyclerView == null) {
            getView();
        }
    }

    private void getView() {

        if (getChildCount() > 0) {
            View child = getListView();

            if (child instanceof ListView) {
                mListView = (ListView)child;

                mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // Runs on every scroll state change, so reaching the bottom and settling
                        // there can trigger a load.
                        if (canLoad()) {
                            loadData();
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    }
                });
            }
            else if (child instanceof RecyclerView) {
                mRecyclerView = (RecyclerView)child;

                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (canLoad()) {
                            loadData();
                        }
                    }

                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                    }
                });
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dX = (int) event.getX();// 获取按下时候的坐标
                dY = (int) event.getY();
                Log.e("TAG", "dX: "+dX+"   dY : "+dY);
                break;
            case MotionEvent.ACTION_MOVE:
                // Cleared on every move, so a load waits until a release that changed both x and y
                // sets it again.
                isMove = false;

                if (canLoad()) {
                    loadData();
                }
                break;
            case MotionEvent.ACTION_UP:
                uX = (int) event.getX();//记录抬起时的坐标
                uY = (int) event.getY();
                //如果两次的坐标不同则视为滑动了,防止误触
                if(uX != dX && uY != dY){
                    isMove = true;
                }
                Log.e("TAG", "uX: "+uX+"   uY : "+uY);
                break;
        }

        return super.dispatchTouchEvent(event);
    }

    private boolean canLoad() {
        // Example: on the last item and not loading, a press at y 800 and a release at y 500 give
        // a pull of 300, which passes when it is at least mTouchSlop. isLoading blocks a second
        // onLoad until setLoading(false).
        return isBottom() && !isLoading && isPullUp();
    }

    private boolean isBottom() {

        boolean isBottom = false;

        if (mListView != null && mListView.getAdapter() != null) {

            // Example: with mItemCount 20 and an adapter of 15 items, the list is never at the
            // bottom. With 20 or more items, it is at the bottom when the last visible position
            // equals count minus one.
            if (mItemCount > 0) {

                if (mListView.getAdapter().getCount() < mItemCount) {
                    return false;
                }

                if (mListView.getLastVisiblePosition() == (mListView.getAdapter().getCount() - 1)) {
                    isBottom = true;
                }
            }
            else {
                if (mListView.getLastVisiblePosition() == (mListView.getAdapter().getCount() - 1)) {
                    isBottom = true;
                }
            }
        }
        else if (mRecyclerView != null){
            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            // For a RecyclerView, the bottom also needs mItemCount set above zero, so with the
            // default -1 it never counts as bottom.
            if (adapter != null && mItemCount > 0 && adapter.getItemCount() >= mItemCount) {

                RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();

                // GridLayoutManager extends LinearLayoutManager, so grids also match this branch.
                if (manager instanceof LinearLayoutManager) {
                    isBottom = (((LinearLayoutManager) manager).findLastVisibleItemPosition() == (adapter.getItemCount() - 1));
                }
                else if (manager instanceof GridLayoutManager) {
                    isBottom = (((GridLayoutManager) manager).findLastVisibleItemPosition() == (adapter.getItemCount() - 1));
                }
                else if (manager instanceof StaggeredGridLayoutManager) {
                    // Passing null asks for a new array with one last visible position per span.
                    // Any span that shows the final item counts as the bottom.
                    int[] lastPositions = ((StaggeredGridLayoutManager) manager).findLastVisibleItemPositions(null);
                    for (int position : lastPositions) {
                        if (position == (adapter.getItemCount() - 1)) {
                            isBottom = true;
                        }
                    }
                }
            }
        }

        return isBottom;
    }

    public void setItemCount(int itemCount) {
        mItemCount = itemCount;
    }

    private boolean isPullUp() {
        // Positive when the finger moved up between press and release.
        return dY-uY >= mTouchSlop;
    }

    private void loadData() {
        if (isMove) {
            if (mOnLoadListener != null) {
                // The flag is set before onLoad runs, so the listener sees the loading state and
                // repeated events are blocked until it calls setLoading(false).
                setLoading(true);
                mOnLoadListener.onLoad();
            }
        }
    }

    public boolean getIsLoading() {
        return isLoading;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;

        // Clearing the coordinates makes the pull distance zero until the next press and release.
        // This happens when loading ends, and on any call when the child is not a ListView.
        if (!isLoading || mListView == null) {
            uY = dY = 0;
        }
    }

    public void setOnLoadListener(OnLoadListener listener) {
        mOnLoadListener = listener;
    }


    /**
     * Returns the first direct child that is a ListView or RecyclerView, or null when there is
     * none.
     */
    public View getListView() {

        View listView = null;

        int childsCount = getChildCount();
        if (childsCount > 0) {
            for (int i = 0; i < childsCount; i++) {

                View childView = getChildAt(i);

                if (childView instanceof ListView) {
                    listView = childView;
                    break;
                }
                else if (childView instanceof RecyclerView){
                    listView = childView;
                    break;
                }
            }
        }

        return listView;
    }
}
