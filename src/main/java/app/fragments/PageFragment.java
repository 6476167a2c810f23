/*
 * Shows a wiki page in a WebView. B0 reads the owner, page id, title and an optional view URL from
 * the bundle. With a URL it loads that at once; otherwise it requests the page through
 * PagesRequests and loads the returned viewUrl. Links tapped inside the page are not followed in
 * the WebView but passed to LinkParser.
 */
package app.fragments;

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

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiError;
import api.ApiRequest;
import api.ApiResponse;
import api.requests.PagesRequests;
import app.attachments.LinkParser;
import app.ui.DataAge;
import app.ui.ThemeUtils;
import app.vk.model.WikiPage;

public class PageFragment extends BaseFragment {
    private WebView webView;
    private ProgressBar progressBar;
    private long ownerId, pageId;
    private String title, pageUrl;

    /**
     * Fetches the page by owner, id and title, then loads the page's viewUrl rather than rendering
     * the returned content here.
     */
    private void loadPageData(DataAge age) {
        addRequest(PagesRequests.get(ownerId, pageId, title), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    JSONObject json = response.json.getJSONObject("response");
                    if (json == null)
                        return;
                    WikiPage wikiPage = new WikiPage(json);
                    webView.loadUrl(wikiPage.viewUrl);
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
    public void B0(Bundle savedInstanceState) {
        Bundle args = G();
        ownerId = args.getLong("owner_id");
        pageId = args.getLong("page_id");
        title = args.getString("title");
        pageUrl = args.getString("view_url");
        super.B0(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) B();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(R.string.title_page);
            activity.getSupportActionBar().setSubtitle(null);
            ThemeUtils.getActionBarDrawable(activity);
        }

        // On recreation a URL saved under "viewUrl", when present, replaces the one from the
        // arguments.
        if (savedInstanceState != null)
            pageUrl = savedInstanceState.getString("viewUrl", pageUrl);

        // An empty or null URL falls back to the API lookup; any other value skips the request.
        if (TextUtils.isEmpty(pageUrl))
            loadPageData(DataAge.NewData);
        else
            webView.loadUrl(pageUrl);
    }

    @Override
    public View L0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null)
            container.setPadding(0, ThemeUtils.getActionBarHeight(), 0, 0);

        View root = inflater.inflate(R.layout.fragment_page, container, false);

        webView = root.findViewById(R.id.webView);
        // JavaScript is enabled so scripted page content runs inside the view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PageWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        progressBar = root.findViewById(R.id.progress);

        return root;
    }

    @Override
    public void H0(Bundle savedInstanceState) {
        super.H0(savedInstanceState);
    }

    /**
     * Keeps navigation out of the WebView and hides the progress bar once loading ends.
     */
    private class PageWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LinkParser.open(url.replace("file://", "https://vkontakte.ru"));
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The bar is only hidden here, and nothing in this class shows it again.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void d1(Bundle savedInstanceState) {
        super.d1(savedInstanceState);
    }
}
