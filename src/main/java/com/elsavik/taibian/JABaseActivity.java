package com.elsavik.taibian;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.elsavik.taibian.customViews.CustomNavigationBar;
import com.elsavik.taibian.customViews.huds.LoadingHUD;

/**
 * Base of the app's screens: the loading HUD, keeping the screen on, the soft keyboard and the
 * navigation bar of a plain screen.
 */
public class JABaseActivity extends AppCompatActivity {

    /**
     * Titles the screen's navigation bar (navi_bar); its left button closes the screen.
     */
    protected void initNavigationBar(String title) {
        // Call after setContentView; the layout must hold a CustomNavigationBar with the id
        // navi_bar.
        CustomNavigationBar bar = (CustomNavigationBar) findViewById(R.id.navi_bar);
        bar.setTitle(title);
        // Replaces any listener set before; only the left button is given an action here.
        bar.listener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View v) {
                finish();
            }
        };
    }

    public void showLoading(String title) {
        LoadingHUD.showLoadingWithTitle(this, title);
    }

    /**
     * Screens with a loading view of their own override this.
     */
    public void hideLoading() {
        LoadingHUD.hideLoading(this);
    }

    public void keepScreenOn(boolean on) {
        if (on) {
            // The flag holds only while this window is shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's token, so the keyboard closes whichever view has focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    public void showSoftInputFromWindow(EditText editText) {
        // The field is made focusable first, because requestFocus does nothing on a view that
        // cannot take focus.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a request the system may decline.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
}
