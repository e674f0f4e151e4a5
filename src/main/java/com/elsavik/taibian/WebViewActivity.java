/*
 * Shows a web page whose address arrives in the "webUrl" intent extra, inside a WebView under a
 * custom navigation bar. The WebViewClient shows the progress bar when a page starts and hides it
 * when the page finishes, and it hands mailto links to another app. The WebChromeClient sends load
 * progress to the bar and the page title to the navigation bar. The left bar button steps back
 * through the WebView history before closing the screen, and the right one reloads the page.
 * Height changes reported by HeightProvider are passed into the page as keyboard show or hide
 * events.
 */
package com.elsavik.taibian;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elsavik.taibian.customViews.CustomNavigationBar;
import com.elsavik.taibian.tools.Dimen;
import com.elsavik.taibian.tools.HeightProvider;

public class WebViewActivity extends JABaseActivity {
    private CustomNavigationBar navigationBar;
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        initViews();
    }

    private void initViews() {
        navigationBar = findViewById(R.id.navi_bar);
        // The title starts blank and is replaced by the page title once onReceivedTitle fires.
        navigationBar.setTitle("");
        navigationBar.listener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                backButtonClick();
            }

            @Override
            public void rightButtonClick(View view) {
                WebViewActivity.this.rightButtonClick();
            }
        };
        // Puts a refresh icon in the right slot of the bar; tapping it reaches rightButtonClick
        // through the listener set just above, which reloads the page.
        setupRightBarItem();
        progressBar = findViewById(R.id.progressbar);
        String url=getIntent().getStringExtra("webUrl");
        webView=(WebView)findViewById(R.id.webview);
        webView.loadUrl(url);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        WebSettings webSettings=webView .getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Every load goes to the network instead of the WebView cache. Pinch zoom works, but the
        // on-screen zoom buttons stay hidden.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        HeightProvider heightProvider=new HeightProvider(this).init();
        heightProvider.setHeightListener(new HeightProvider.HeightListener() {
            @Override
            public void onHeightChanged(int height) {
                Log.d("onHeightChanged", ""+height);
                // Heights above 100 count as the keyboard being shown and anything else as hidden;
                // for example, 600 calls keyboardShow and 0 calls keyboardHide.
                if (height>100) {
                    keyboardShow();
                } else {
                    keyboardHide();
                }
            }
        });
    }

    private void setupRightBarItem() {
        // A 22 dp square, converted to pixels so the icon keeps the same physical size across
        // screen densities.
        int width = Dimen.dpToPixel(22.f);
        int height = Dimen.dpToPixel(22.f);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);

        ImageView rightIV = new ImageView(this);
        rightIV.setImageResource(R.mipmap.toolbar_icon_refresh_btn);
        layoutParams.gravity = Gravity.CENTER;
        rightIV.setLayoutParams(layoutParams);
        navigationBar.setRightBarView(rightIV);
    }


    private WebViewClient webViewClient=new WebViewClient(){
        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the mailto address itself; any other
            // URL falls back to the default handling.
            if(url.startsWith("mailto:")){
                startMailActivity(url);//使用mailto则直接启动其他APP,而不在浏览器中跳转链接
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    private WebChromeClient webChromeClient=new WebChromeClient(){
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            navigationBar.setTitle(title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100 and is written straight into the bar; visibility is
            // handled separately by the WebViewClient page callbacks.
            progressBar.setProgress(newProgress);

        }
    };

    private void keyboardHide() {
            // Runs the page's own keyboardHide function; the callback ignores whatever the script
            // returns.
            String script = String.format("keyboardHide('')");

            webView.evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                }
            });
    }

    private void keyboardShow() {
    }

    private void backButtonClick() {
        // Back moves through the page history first, so the screen only closes once there is no
        // earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    private void rightButtonClick() {
        webView.reload();
    }

    private void startMailActivity(String url){
        // ACTION_SENDTO with the mailto URI opens a mail app; if none is installed, the exception
        // is logged and the page stays as it is.
        Intent intent=new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("WebViewActivity", "No app to handle mail link", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView's resources after the base teardown, then drops the reference to
        // it.
        webView.destroy();
        webView=null;
    }
}
