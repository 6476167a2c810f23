/*
 * Shows a page in a WebView. If the arguments or saved state give a view URL, that URL is loaded
 * directly. Otherwise the pages API is asked for the page and the view URL from its reply is
 * loaded. onActivityCreated reads the arguments after onCreateView has built the WebView. Links
 * tapped inside the page are passed to LinkHandler instead of being loaded in the view.
 */
package com.qualadex.vkontakte.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.Page;
import com.qualadex.vkontakte.attachment.LinkHandler;
import com.qualadex.vkontakte.util.DataFreshness;
import com.qualadex.vkontakte.util.ThemeHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PageFragment extends BaseRequestFragment {

    /**
     * Page identity that getPages uses when no view URL is available.
     */
    private long ownerId, pageId;
    private String title, viewUrl;
    private WebView webView;
    private ProgressBar progressBar;

    private void loadPage(DataFreshness freshness) {
        // The freshness argument is not used, so every call sends the same request.
        ApiRequest request = Session.pages.getPages(ownerId, pageId, title);

        sendRequest(request, new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // A parse failure is only logged and nothing is loaded, so the WebView stays
                // blank.
                try {
                    JSONObject jsonObj = response.json.getJSONObject("response");
                    if (jsonObj == null)
                        return;

                    Page page = new Page(jsonObj);
                    webView.loadUrl(page.viewUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ApiError error) {
                super.onError(error);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("viewUrl", viewUrl);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The arguments are read here rather than in onCreate, after onCreateView has created
        // webView.
        Bundle b = getArguments();
        ownerId = b.getLong("owner_id");
        pageId = b.getLong("page_id");
        title = b.getString("title");
        viewUrl = b.getString("view_url");

        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(R.string.title_page);
            activity.getSupportActionBar().setSubtitle(null);
            ThemeHelper.applyActionBarBackground(activity);
        }

        // A value saved under "viewUrl" replaces the argument. If the result is null or empty, the
        // page is requested from the API instead.
        if (savedInstanceState != null)
            viewUrl = savedInstanceState.getString("viewUrl");

        if (TextUtils.isEmpty(viewUrl))
            loadPage(DataFreshness.NewData);
        else
            webView.loadUrl(viewUrl);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null) {
            // hack for ActionBar
            container.setPadding(0, ThemeHelper.getActionBarHeight(), 0, 0);
        }

        View v = inflater.inflate(R.layout.fragment_page, container, false);

        webView = (WebView) v.findViewById(R.id.webView);
        // JavaScript is turned on so scripts in the loaded page can run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PageWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        progressBar= (ProgressBar) v.findViewById(R.id.progress);

        return v;
    }

    private class PageWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view,String url)
        {
            // Hidden when any page finishes loading; nothing in this fragment shows it again.
            progressBar.setVisibility(View.INVISIBLE);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            url = url.replace("file://", "http://vkontakte.ru");
            LinkHandler.openLink(url);
            return true;
        }
    }
}
