/*
 * Shows a full-screen splash with a white status bar, then opens MainActivity after one second and
 * finishes itself so Back does not return to it.
 */
package com.elsavik.taibian;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.elsavik.taibian.tools.MainHandler;

public class SplashActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(0xffffffff);
        setContentView(R.layout.activity_splash);
        setGoogleNotch();


        // Posted through the shared main-thread handler, so the switch happens one second after
        // onCreate.
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                showMainActivity();
            }
        },1000);



    }



    /**
     * From API 28, lets the window draw into a display cutout on the short edges; the immersive
     * flags are applied on every version.
     */
    private void setGoogleNotch(){
        if(Build.VERSION.SDK_INT>=28){
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        setAndroidNativeLightStatusBar();
    }

    protected void setAndroidNativeLightStatusBar() {
        View decor = getWindow().getDecorView();
        // Sticky immersive mode hides the navigation bar; it reappears briefly on a swipe and
        // hides again.
        decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private void showMainActivity(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack.
        finish();
    }

}
