/*
 * A single shared full-screen overlay on an Activity's decor view that shows one of four states: a
 * spinner, an arc progress ring, or a success or failure icon that closes itself after two
 * seconds. The static show methods look for a LoadingHUD already attached as a direct child of the
 * decor view and create and attach one only if none is found. They then switch it to the requested
 * state, so repeated calls reuse one overlay. The willDismissed flag ties the delayed close to the
 * state, so switching back to the spinner or the ring cancels a pending close.
 */
package com.elsavik.taibian.customViews.huds;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elsavik.taibian.R;
import com.elsavik.taibian.interfaces.HUDListener;
import com.elsavik.taibian.tools.MainHandler;

public class LoadingHUD extends FrameLayout implements View.OnTouchListener {

    private View emptyTitle;
    private View emptyAll;
    private ArcView arcView;
    private TextView titleTV;
    private ImageView logoView;
    private View loadingView;
    /**
     * True while a delayed close is pending; showLoading and showDownloading clear it, so a close
     * scheduled by an earlier success or failure state does nothing.
     */
    private boolean willDismissed;
    /**
     * Optional; it is told when the overlay is removed through hideLoading.
     */
    public HUDListener listener;

    public LoadingHUD(Context context) {
        super(context);
        initViews(context);
    }

    public LoadingHUD(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public LoadingHUD(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View backgroundView = new View(context);
        ConstraintLayout.LayoutParams backLayoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        backgroundView.setBackgroundColor(getContext().getColor(R.color.black));
        backgroundView.setLayoutParams(backLayoutParams);
        // Fixed backdrop at 45% black; unlike the other HUDs it is not animated.
        backgroundView.setAlpha(0.45f);
        addView(backgroundView);

        View container = View.inflate(context, R.layout.view_loading_hud, null);
        addView(container);
        titleTV = (TextView) container.findViewById(R.id.title_tv);
        loadingView = container.findViewById(R.id.progress_bar);
        arcView = (ArcView) container.findViewById(R.id.progress_view);
        logoView = (ImageView) container.findViewById(R.id.logo_iv);
        emptyTitle = container.findViewById(R.id.empty_title);
        emptyAll = container.findViewById(R.id.empty_all);

        this.setOnTouchListener(this);
    }

    public void showLoading(String title) {
        arcView.setVisibility(GONE);
        logoView.setVisibility(GONE);
        loadingView.setVisibility(VISIBLE);
        titleTV.setText(title);

        this.willDismissed = false;
        // An empty or null title shows the empty_all view and hides empty_title, and any other
        // title does the reverse; every state method applies the same switch.
        if (TextUtils.isEmpty(title)) {
            emptyAll.setVisibility(VISIBLE);
            emptyTitle.setVisibility(GONE);
        } else {
            emptyAll.setVisibility(GONE);
            emptyTitle.setVisibility(VISIBLE);
        }
    }

    public void showDownloading(String title) {
        arcView.setVisibility(VISIBLE);
        logoView.setVisibility(GONE);
        loadingView.setVisibility(GONE);
        titleTV.setText(title);
        // Resets the ring so a reused overlay does not start from an earlier download's progress.
        arcView.setProgress(0);

        this.willDismissed = false;
        if (TextUtils.isEmpty(title)) {
            emptyAll.setVisibility(VISIBLE);
            emptyTitle.setVisibility(GONE);
        } else {
            emptyAll.setVisibility(GONE);
            emptyTitle.setVisibility(VISIBLE);
        }
    }

    public void showSuccessText(String title) {
        arcView.setVisibility(GONE);
        logoView.setVisibility(VISIBLE);
        loadingView.setVisibility(GONE);
        titleTV.setText(title);
        if (TextUtils.isEmpty(title)) {
            emptyAll.setVisibility(VISIBLE);
            emptyTitle.setVisibility(GONE);
        } else {
            emptyAll.setVisibility(GONE);
            emptyTitle.setVisibility(VISIBLE);
        }
        logoView.setImageResource(R.mipmap.loading_success_icon);
        // The success state keeps the spinner and ring hidden and closes after 2000 ms unless a
        // loading or downloading state is shown first.
        setDismissAfterDuration(2000);
    }

    public void showFailedText(String title) {
        arcView.setVisibility(GONE);
        logoView.setVisibility(VISIBLE);
        loadingView.setVisibility(GONE);
        titleTV.setText(title);
        if (TextUtils.isEmpty(title)) {
            emptyAll.setVisibility(VISIBLE);
            emptyTitle.setVisibility(GONE);
        } else {
            emptyAll.setVisibility(GONE);
            emptyTitle.setVisibility(VISIBLE);
        }
        logoView.setImageResource(R.mipmap.loading_failed_logo);
        setDismissAfterDuration(2000);
    }

    /**
     * Marks a close as pending and schedules it through MainHandler; if the flag has been cleared
     * by the time the delay passes, the overlay stays.
     */
    public void setDismissAfterDuration(int durationInMiliseconds) {
        this.willDismissed = true;
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                willDismiss();
            }
        }, durationInMiliseconds);
    }

    private void willDismiss() {
        if (willDismissed) {
            hideLoading();
        }
    }

    public void setTitle(String title) {
        titleTV.setText(title);
    }

    public void setProgress(float progressValue) {
        arcView.setProgress(progressValue);
    }

    /**
     * Attaches full-screen to the decor view of the Activity this HUD was created with, so its
     * context must be an Activity.
     */
    private void show() {
        ViewGroup mainView = getMainView();
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainView.addView(this);
    }

    private ViewGroup getMainView() {
        Activity activity = (Activity) getContext();
        ViewGroup mainView = (ViewGroup) activity.getWindow().getDecorView();
        return mainView;
    }

    /**
     * The listener is notified before the view is detached.
     */
    public void hideLoading() {
        if (listener != null) {
            listener.onHUDDismissed();
        }
        ViewGroup mainView = getMainView();
        mainView.removeView(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return true;
    }

    /**
     * Reuses an attached overlay when there is one, so only the first call creates and attaches a
     * view; the other static show methods follow the same pattern.
     */
    public static LoadingHUD showLoadingWithTitle(Context context, String title) {
        LoadingHUD hud = getLoadingHUD(context);
        if (hud == null) {
            hud = new LoadingHUD(context);
            hud.show();
        }
        hud.showLoading(title);
        return hud;
    }

    public static LoadingHUD showDownloadingWithTitle(Context context, String title) {
        LoadingHUD hud = getLoadingHUD(context);
        if (hud == null) {
            hud = new LoadingHUD(context);
            hud.show();
        }
        hud.showDownloading(title);
        return hud;
    }

    public static LoadingHUD showSuccessWithTitle(Context context, String title) {
        LoadingHUD hud = getLoadingHUD(context);
        if (hud == null) {
            hud = new LoadingHUD(context);
            hud.show();
        }
        hud.showSuccessText(title);
        return hud;
    }

    public static LoadingHUD showFailedWithTitle(Context context, String title) {
        LoadingHUD hud = getLoadingHUD(context);
        if (hud == null) {
            hud = new LoadingHUD(context);
            hud.show();
        }
        hud.showFailedText(title);
        return hud;
    }

    /**
     * Scans only the direct children of the decor view, which is where show attaches the overlay,
     * and returns the first LoadingHUD found, or null when there is none. The context is cast to
     * Activity.
     */
    public static LoadingHUD getLoadingHUD(Context context) {
        Activity activity = (Activity) context;
        ViewGroup mainView = (ViewGroup) activity.getWindow().getDecorView();
        LoadingHUD result = null;
        int childCount = mainView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = mainView.getChildAt(i);
            if (view instanceof LoadingHUD) {
                result = (LoadingHUD) view;
                break;
            }
        }
        return result;
    }

    /**
     * Does nothing when no overlay is attached.
     */
    public static void hideLoading(Context context) {
        LoadingHUD hud = getLoadingHUD(context);
        if (hud != null) {
            hud.hideLoading();
        }
    }
}
