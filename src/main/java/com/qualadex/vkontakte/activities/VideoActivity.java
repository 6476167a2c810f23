/*
 * Plays a video page in a web view, adding autoplay and fullscreen query parameters to the
 * requested address, and lets a VideoChromeClient swap the web view for a fullscreen custom view.
 * The activity owns the state that the chrome client writes and reads: the container, the custom
 * view and its callback. Back first closes the custom view and then steps back through web
 * history. Lifecycle callbacks pass pause and resume on to the web view, save its state and close
 * any custom view on stop.
 */
package com.qualadex.vkontakte.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.qualadex.vkontakte.R;

public class VideoActivity extends Activity {
    FrameLayout customViewContainer;  // This is the outer-most layout of your video player

    /**
     * Non-null exactly while a fullscreen view is shown; VideoChromeClient sets and clears it.
     */
    View customView;
    /**
     * Kept from onShowCustomView so the web content can be told when the custom view is dismissed.
     */
    WebChromeClient.CustomViewCallback customViewCallback;
    WebView webView;
    private VideoChromeClient chromeClient;

    public boolean hasCustomView() {
        return customView != null;
    }

    public void hideCustomView() {
        chromeClient.onHideCustomView();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);
        customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
        webView = (WebView) findViewById(R.id.webView);
        chromeClient = new VideoChromeClient(this);
        webView.setWebChromeClient(chromeClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);

        // Requires a "params" bundle extra holding "video_url"; if either is missing, a
        // NullPointerException is thrown.
        String url = getIntent().getBundleExtra("params").getString("video_url");
        // Example: "video?id=5" becomes "video?id=5&autoplay=true&fullscreen=true", and "video"
        // becomes "video?autoplay=true&fullscreen=true".
        url += (url.contains("?") ? "&" : "?") + "autoplay=true&fullscreen=true";
        // After recreation, the saved page and history are restored instead of loading the address
        // again.
        if (savedInstanceState != null)
            webView.restoreState(savedInstanceState);
        else
            webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For Back, an open custom view is closed first; otherwise the web view goes back if it
        // has history, and only then does the activity handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasCustomView()) {
                hideCustomView();
                return true;
            } else if (customView == null) {
                // A normal browser
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the web view's state into the bundle that onCreate later passes to restoreState.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closing the view on stop detaches it from the container and notifies its callback.
        if (hasCustomView())
            hideCustomView();
    }
}
