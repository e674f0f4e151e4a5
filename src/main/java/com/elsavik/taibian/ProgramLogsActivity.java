/*
 * Shows stored statistic records grouped by their time string, and lets the user select records
 * and delete them. onCreate builds the views and then loads the data. loadData rebuilds the group
 * list from the database helper and passes it to the adapter. The right navigation button toggles
 * an edit mode, which animates the list's bottom margin to make room for the menu view. While
 * editing, a cell tap flips that record's checked flag and the menu shows how many are checked.
 * The menu's OK button deletes every checked record and reloads; outside edit mode, a tap opens a
 * detail dialog instead.
 */
package com.elsavik.taibian;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.adapters.ProgramLogsAdapter;
import com.elsavik.taibian.customViews.CustomNavigationBar;
import com.elsavik.taibian.customViews.ProgramLogsMenuView;
import com.elsavik.taibian.customViews.dialogs.ProgramLogDetailDialog;
import com.elsavik.taibian.dataModels.GroupStatisticInfo;
import com.elsavik.taibian.dataModels.StatisticInfo;
import com.elsavik.taibian.dbHelpers.StatisticDBHelper2;
import com.elsavik.taibian.managers.DataStatisticManager;
import com.elsavik.taibian.tools.ContextVal;

import java.util.ArrayList;
import java.util.List;

public class ProgramLogsActivity extends JABaseActivity implements
        ProgramLogsAdapter.ProgramLogsAdapterListener,
        ProgramLogsMenuView.ProgramLogsMenuViewListener {

    private CustomNavigationBar navigationBar;

    /**
     * Starts false and is changed only in rightBarButtonItemClick; it sets both the right button
     * label and what a cell tap does.
     */
    private boolean isEditting;

    private RecyclerView recyclerView;
    private StatisticDBHelper2 dbHelper;
    private ProgramLogsAdapter adapter;

    private ConstraintLayout rootView;
    private ProgramLogsMenuView menuView;

    private View emptyView;

    /**
     * Groups appear in the order their time string first occurs in the database result; the
     * checked flags live on the StatisticInfo objects inside these groups.
     */
    private List<GroupStatisticInfo> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_logs);

        // initViews must run first, because loadData uses adapter and emptyView.
        initViews();
        initData();
    }

    private void initViews() {
        navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle(getString(R.string.programing_cat));
        navigationBar.listener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                finish();
            }

            @Override
            public void rightButtonClick(View view) {
                rightBarButtonItemClick();
            }
        };

        recyclerView = findViewById(R.id.recycle_view);
        adapter = new ProgramLogsAdapter(this);
        adapter.listener = this;
        recyclerView.setAdapter(adapter);

        rootView = findViewById(R.id.main_view);
        menuView = findViewById(R.id.menu_view);
        menuView.listener = this;
        emptyView = findViewById(R.id.empty_view);

        setupRightButton();
    }

    /**
     * Each call builds a new TextView and replaces the right bar view with it, so calling it again
     * after a mode toggle keeps the label in step with isEditting.
     */
    private void setupRightButton() {
        String normalText = getString(R.string.edit);
        String text = isEditting ? getString(R.string.finish) : normalText;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView textView = new TextView(this);
        textView.setLayoutParams(params);
        textView.setTextSize(16);
        textView.setTextColor(getColor(R.color.common_dark_color));
        textView.setText(text);
        params.gravity = Gravity.CENTER;
        navigationBar.setRightBarView(textView);
    }

    private void initData() {
        DataStatisticManager.getInstance().setup();
        loadData();
    }

    /**
     * Creates the helper only on first use, with the application context and the "statistic2.db"
     * file; later calls reuse the same instance.
     */
    private StatisticDBHelper2 getDbHelper() {
        Context context = ContextVal.getAppContext();
        if (dbHelper == null) {
            dbHelper = new StatisticDBHelper2(context, "statistic2.db");
        }
        return dbHelper;
    }

    /**
     * Linear search that returns the first group whose time equals timeString, or null if there is
     * none.
     */
    private GroupStatisticInfo groupInfoWithTimeString(String timeString) {
        GroupStatisticInfo info = null;
        for (int i = 0; i < items.size(); i++) {
            GroupStatisticInfo tmpInfo = items.get(i);
            if (tmpInfo.time.equals(timeString)) {
                info = tmpInfo;
                break;
            }
        }
        return info;
    }

    /**
     * Records with times A, B, A become two groups: A holding the first and third records, and B
     * holding the second. Inside a group, records keep their database order.
     */
    private void loadData() {
        items.clear();
        List<StatisticInfo> infoList = getDbHelper().getAllItems();
        for (int i = 0; i < infoList.size(); i++) {
            StatisticInfo infoItem = infoList.get(i);
            String timeStr = infoItem.getTimeString();
            GroupStatisticInfo groupInfo = groupInfoWithTimeString(timeStr);
            if (groupInfo == null) {
                groupInfo = new GroupStatisticInfo();
                groupInfo.time = timeStr;
                items.add(groupInfo);
            }
            groupInfo.items.add(infoItem);
        }

        adapter.updateGroupItems(items);
        // Runs after the adapter update, so the empty view matches the list just loaded.
        checkEmpty();
    }

    /**
     * The empty view is visible only when there are no groups at all.
     */
    private void checkEmpty() {
        if (items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void rightBarButtonItemClick() {
        if (isEditting) {
            isEditting = false;
            // hideMenu clears all checked flags before the adapter leaves edit mode.
            hideMenu();
        } else {
            isEditting = true;
            showMenu();
        }
        adapter.setEditting(isEditting);
        setupRightButton();
    }

    /**
     * Resets the menu count to zero, then over 250 ms moves the list's bottom margin from 0 to the
     * menu view's current height.
     */
    private void showMenu() {
        menuView.updateCount(0);
        PropertyValuesHolder holder = PropertyValuesHolder.ofInt("y", 0, menuView.getHeight());
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(holder);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The holder was built with ofInt, so the animated value is an Integer and is used
                // as a pixel margin.
                int value = (int) animation.getAnimatedValue("y");
                int newHeight = Math.round(value);
                updateWarnLayout(newHeight);
            }
        });
        animator.start();
    }

    /**
     * Copies rootView's current constraints, attaches the recycler view's bottom to the parent's
     * bottom with a margin of bottomY, and applies the result. Because it runs on every animation
     * frame, each frame builds a new ConstraintSet.
     */
    private void updateWarnLayout(int bottomY) {
        ConstraintSet warnConstraintSet = new ConstraintSet();
        warnConstraintSet.clone(rootView);
        warnConstraintSet.connect(recyclerView.getId(), ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, bottomY);
        warnConstraintSet.applyTo(rootView);
    }

    private void hideMenu() {
        resetAllChecked();
        // This mirrors showMenu, running from the menu height back to 0, so the list grows back to
        // the parent's bottom.
        PropertyValuesHolder holder = PropertyValuesHolder.ofInt("y", menuView.getHeight(), 0);
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(holder);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue("y");
                int newHeight = Math.round(value);
                updateWarnLayout(newHeight);
            }
        });
        animator.start();
    }

    /**
     * Only clears the flags on the model objects; it does not notify the adapter.
     */
    private void resetAllChecked() {
        for (int i = 0; i < items.size(); i++) {
            GroupStatisticInfo info = items.get(i);
            for (int j = 0; j < info.items.size(); j++) {
                StatisticInfo infoItem = info.items.get(j);
                infoItem.checked = false;
            }
        }
    }

    /**
     * Counts the checked records across all groups and shows the total on the menu.
     */
    private void updateChecked() {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            GroupStatisticInfo info = items.get(i);
            for (int j = 0; j < info.items.size(); j++) {
                StatisticInfo infoItem = info.items.get(j);
                if (infoItem.checked) {
                    count++;
                }
            }
        }
        menuView.updateCount(count);
    }

    @Override
    public void onAdapterCellClicked(StatisticInfo info) {
        // In edit mode a tap flips the flag, refreshes the list and recounts; otherwise it opens
        // the detail dialog for that record.
        if (isEditting) {
            info.checked = !info.checked;
            adapter.notifyDataChanged();
            updateChecked();
        } else {
            ProgramLogDetailDialog dialog = new ProgramLogDetailDialog(this, R.style.BottomDialogTheme);
            dialog.show();
            dialog.setStatisticInfo(info);
        }
    }

    @Override
    public void onOkBtnClicked() {
        for (int i = 0; i < items.size(); i++) {
            GroupStatisticInfo info = items.get(i);
            for (int j = 0; j < info.items.size(); j++) {
                StatisticInfo infoItem = info.items.get(j);
                if (infoItem.checked) {
                    getDbHelper().deleteItem(infoItem.itemId);
                }
            }
        }

        loadData();
        menuView.updateCount(0);
    }
}
