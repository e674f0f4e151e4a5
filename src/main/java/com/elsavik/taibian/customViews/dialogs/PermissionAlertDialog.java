/*
 * Shows a permission message as a full-screen overlay over the current activity: a black backdrop
 * at 45% opacity with the inflated message layout on top. showWithTitle sets the text and attaches
 * the view to the activity window's decor view, and any touch on it removes it again. The context
 * must be an Activity, since the decor view is reached by casting it.
 */
package com.elsavik.taibian.customViews.dialogs;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elsavik.taibian.R;

public class PermissionAlertDialog extends FrameLayout implements View.OnTouchListener {

    public PermissionAlertDialog(Context context) {
        super(context);
        initViews(context);
    }

    public PermissionAlertDialog(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public PermissionAlertDialog(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private TextView permissionTv;

    private void initViews(Context context) {

        // The dim layer is added first so the message layout draws above it.
        View back = new View(context);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        back.setBackgroundColor(getContext().getColor(R.color.black));
        back.setLayoutParams(layoutParams);
        back.setAlpha(0.45F);
        addView(back);

        View tmp = View.inflate(context, R.layout.view_permission_dialog, null);
        addView(tmp);
        permissionTv = tmp.findViewById(R.id.permissionTv);

        this.setOnTouchListener(this);
    }

    private void show() {
        ViewGroup view = getMainView();
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(layoutParams);
        // If the overlay is already attached, addView throws because the view already has a
        // parent.
        view.addView(this);
    }

    private ViewGroup getMainView() {
        return  (ViewGroup) ((Activity)getContext()).getWindow().getDecorView();
    }

    public void hide() {
        ViewGroup view = getMainView();
        view.removeView(this);
    }

    public void showWithTitle(String title) {
        permissionTv.setText(title);
        show();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch, so nothing beneath the overlay receives one while
        // it is shown.
        hide();
        return true;
    }
}
