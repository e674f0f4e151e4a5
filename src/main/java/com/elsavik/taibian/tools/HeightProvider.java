package com.elsavik.taibian.tools;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Watches the soft keyboard height. A zero-width popup as tall as the window resizes with the
 * keyboard; the keyboard height is the tallest visible bottom seen minus the current one, so it
 * is 0 while the keyboard is hidden.
 */
public class HeightProvider extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface HeightListener {
        void onHeightChanged(int height);
    }

    private Activity mActivity;
    private View rootView;
    private HeightListener listener;
    private int heightMax;

    public HeightProvider(Activity activity) {
        super(activity);
        this.mActivity = activity;

        rootView = new View(activity);
        setContentView(rootView);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // A transparent background, so nothing of the popup is drawn.
        setBackgroundDrawable(new ColorDrawable(0));
        // Zero width, so the popup covers none of the activity and takes none of its touches.
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // The popup's window shrinks when the keyboard opens. That resize triggers onGlobalLayout.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The popup works with the input method, so its window is laid out against the keyboard.
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    }

    /**
     * Shows the popup once the activity's window is attached.
     */
    public HeightProvider init() {
        if (!isShowing()) {
            final View view = mActivity.getWindow().getDecorView();
            // Posted, so the popup is shown only once the decor view is attached. Showing it
            // earlier fails for lack of a window token.
            view.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because init may be called twice before the first post runs.
                    if (!isShowing()) {
                        showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
                    }
                }
            });
        }
        return this;
    }

    public HeightProvider setHeightListener(HeightListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rect);
        // heightMax starts at 0 and only grows, so the first layout with the keyboard hidden sets
        // the full bottom. If the keyboard is already open at the first layout, the reported
        // height stays 0 until it closes.
        if (rect.bottom > heightMax) {
            heightMax = rect.bottom;
        }

        // With a bottom of 2000 px while hidden and 1200 px while shown, the height reported is
        // 800.
        int keyboardHeight = heightMax - rect.bottom;
        if (listener != null) {
            listener.onHeightChanged(keyboardHeight);
        }
    }
}
