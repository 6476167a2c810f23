/*
 * Web chrome client for VideoActivity that moves fullscreen video between the web view and the
 * activity's container. onShowCustomView stores the view and callback in the activity and shows
 * the container in place of the web view. onHideCustomView reverses this and notifies the
 * callback. Only one custom view is held at a time, and the activity's customView field serves as
 * the flag that one is showing.
 */
package com.qualadex.vkontakte.activities;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;

import com.qualadex.vkontakte.R;

class VideoChromeClient extends WebChromeClient {
    private View progressView;
    final VideoActivity videoActivity;

    VideoChromeClient(VideoActivity videoActivity) {
        this.videoActivity = videoActivity;
    }

    @Override
    public View getVideoLoadingProgressView() {
        // The loading indicator is inflated once, on first request, and the same view is returned
        // afterwards.
        if (progressView == null) {
            LayoutInflater inflater = LayoutInflater.from(videoActivity);
            progressView = inflater.inflate(R.layout.video_progress, null);
        }
        return progressView;
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        // Back handling and onStop can reach this when nothing is shown; the early return keeps
        // them from touching a null view or callback.
        if (videoActivity.customView == null)
            return;

        videoActivity.webView.setVisibility(View.VISIBLE);
        videoActivity.customViewContainer.setVisibility(View.GONE);

        // Hide the custom view.
        videoActivity.customView.setVisibility(View.GONE);

        // Remove the custom view from its container.
        videoActivity.customViewContainer.removeView(videoActivity.customView);
        // Notifies the web content that its custom view has been dismissed.
        videoActivity.customViewCallback.onCustomViewHidden();

        // Clearing the field last makes hasCustomView false again, so the next onShowCustomView is
        // accepted.
        videoActivity.customView = null;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // if a view already exists then immediately terminate the new one
        if (videoActivity.customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        // Setting the field first marks a view as showing, so any later show request is rejected
        // until this one is hidden.
        videoActivity.customView = view;
        videoActivity.webView.setVisibility(View.GONE);
        videoActivity.customViewContainer.setVisibility(View.VISIBLE);
        videoActivity.customViewContainer.addView(view);
        // The callback is kept so that onHideCustomView can report the dismissal later.
        videoActivity.customViewCallback = callback;
    }
}
