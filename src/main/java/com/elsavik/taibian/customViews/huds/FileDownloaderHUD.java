/*
 * Full-screen modal that downloads a URL to a file and shows a percentage and a growing bar while
 * it runs. show attaches it to the decor view of the Activity returned by ContextVal, and its
 * first changed layout pops in the card and dims the backdrop. startDownloadWithUrl hands the
 * transfer to OkHttpDownloader and reposts each callback through MainHandler before touching
 * views. On success or failure the card animates out, the HUD removes itself from the decor view
 * once that animation ends, and the listener is told the outcome.
 */
package com.elsavik.taibian.customViews.huds;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.tools.ContextVal;
import com.elsavik.taibian.tools.MainHandler;
import com.elsavik.taibian.tools.OkHttpDownloader;

import java.io.File;

public class FileDownloaderHUD extends FrameLayout implements View.OnTouchListener {

    /**
     * Guards onLayout so the pop-in animation runs only once, on the first layout that changes
     * bounds.
     */
    private boolean isShow;
    private View backgroundView;
    private View containerView;
    private TextView titleTV;
    private TextView progressTV;
    private View progressBar;
    private View progressFrontView;
    /**
     * Decor view this HUD was added to; it is set by show and used for removal, so show must run
     * before any hide path.
     */
    private ViewGroup mainView;

    public FileDownloaderHUD(Context context) {
        super(context);
        initViews(context);
    }

    public FileDownloaderHUD(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public FileDownloaderHUD(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Black full-screen backdrop behind the card; its alpha is animated between 0 and 0.3
        // rather than set here.
        backgroundView = new View(context);
        FrameLayout.LayoutParams backLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        backgroundView.setBackgroundColor(getContext().getColor(R.color.black));
        backgroundView.setLayoutParams(backLayoutParams);
        addView(backgroundView);
        backgroundView.setOnTouchListener(this);

        View container = View.inflate(context, R.layout.view_download_hud, null);
        addView(container);
        containerView = container.findViewById(R.id.container_view);
        titleTV = (TextView) container.findViewById(R.id.tip_tv);
        progressTV = (TextView) container.findViewById(R.id.progress_tv);
        progressBar = container.findViewById(R.id.progress_bar);
        progressFrontView = container.findViewById(R.id.progress_front_view);

        this.setOnTouchListener(this);

    }

    public void setTitle(String title) {
        titleTV.setText(title);
    }

    /**
     * Sets the front bar's width to that fraction of the track's current width; for a 300 px track
     * and 0.42 the front becomes 126 px. Before the track has been laid out its width is 0, so the
     * front stays 0.
     */
    public void setProgress(float progressValue) {
        int progressWidth = (int) (progressBar.getWidth() * progressValue);
        ViewGroup.LayoutParams layoutParams = progressFrontView.getLayoutParams();
        layoutParams.width = progressWidth;
        progressFrontView.setLayoutParams(layoutParams);
    }

    public void show() {
        Activity activity = (Activity) ContextVal.getContext();
        mainView = (ViewGroup) activity.getWindow().getDecorView();

        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainView.addView(this);
    }

    private void showAnimation() {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator xAnimator = ObjectAnimator.ofFloat(containerView, "scaleX", 0, 1.0F);
        ObjectAnimator yAnimator = ObjectAnimator.ofFloat(containerView, "scaleY", 0, 1.0F);
        ObjectAnimator alpharAnimator = ObjectAnimator.ofFloat(backgroundView, "alpha", 0, 0.3F);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(xAnimator, yAnimator, alpharAnimator);
        animatorSet.start();
    }

    private void hideAnimation() {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator xAnimator = ObjectAnimator.ofFloat(containerView, "scaleX", 1.0F, 0);
        ObjectAnimator yAnimator = ObjectAnimator.ofFloat(containerView, "scaleY", 1.0F, 0);
        ObjectAnimator alpharAnimator = ObjectAnimator.ofFloat(backgroundView, "alpha", 0.3F, 0);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(xAnimator, yAnimator, alpharAnimator);
        animatorSet.start();
        // Removal waits for onAnimationEnd so that the shrink and fade stay visible before the HUD
        // leaves the window.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animationFinished();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

        });
    }

    private void animationFinished() {
        mainView.removeView(this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            if (!isShow) {
                isShow = true;
                showAnimation();
            }
        }
    }

    /**
     * Consuming every touch on the HUD and its backdrop keeps taps from reaching the screen
     * underneath while the download runs.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return true;
    }

    /**
     * Callbacks may arrive off the thread that owns the views, so each one is posted through
     * MainHandler before any view is updated. The listener receives the filePath argument, not the
     * File handed to onSuccess.
     */
    public void startDownloadWithUrl(final String url, final String filePath) {
        File resultFile = new File(filePath);
        OkHttpDownloader okHttpDownloader = new OkHttpDownloader();
        okHttpDownloader.download(url, resultFile, new OkHttpDownloader.ProgressListener() {
            @Override
            public void onProgress(final int percent) {
                MainHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(percent);
                    }
                });
            }

            @Override
            public void onSuccess(File file) {
                MainHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        downloadCompleted(filePath);
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                MainHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        downloadError(error);
                    }
                });
            }
        }, false);
    }

    private void downloadError(String error) {
        hideAnimation();
        if (listener != null) {
            // Failure reports an empty path with success false; the error text is not passed on.
            listener.onDownloadFinished("", false);
        }
    }


    private void updateProgress(int percent) {
        // For percent 42 the label reads 42% and the bar fraction becomes 0.42.
        String progressStr = String.format("%d", percent) + "%";
        progressTV.setText(progressStr);
        float pf = (float) (percent * 0.01);
        setProgress(pf);
    }

    private void downloadCompleted(String filePath) {
        hideAnimation();
        if (listener != null) {
            listener.onDownloadFinished(filePath, true);
        }
    }


    /**
     * Optional callback set directly by the caller; when it is null the outcome shows only as the
     * HUD closing.
     */
    public FileDownloaderHUDListener listener;
    private OkHttpDownloader okHttpDownloader;

    /**
     * Receives the saved file path with true on success, or an empty path with false on failure.
     */
    public interface FileDownloaderHUDListener {
        void onDownloadFinished(String filePath, boolean success);
    }
}
