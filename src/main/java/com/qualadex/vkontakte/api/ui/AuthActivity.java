/*
 * Runs the OAuth token flow in a WebView, or opens a validation URL passed in the intent instead.
 * Cookies, cache and saved form data are cleared before loading, so the page starts without stored
 * cookies. AuthWebViewClient checks each started and overridden URL. When a URL begins with the
 * OAuth host's blank.html, it returns the text after '#' as the "token-data" extra with RESULT_OK
 * and finishes. A load error shows a dialog offering retry or cancel.
 */
package com.qualadex.vkontakte.api.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.api.AppStrings;
import com.qualadex.vkontakte.api.LayoutIds;
import com.qualadex.vkontakte.api.ViewIds;

import java.net.URLEncoder;

public class AuthActivity extends AppCompatActivity {
    protected WebView webView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_auth_vk);

        View parent = findViewById(android.R.id.content);
        parent.setBackgroundColor(Color.rgb(240, 242, 245));

        loadAuthPage();
    }

    /**
     * Builds the authorize URL from the client_id, scope and api_version extras, with
     * response_type=token so the token comes back in the redirect's fragment. Any exception,
     * including URLEncoder throwing on a null api_version, ends the activity with RESULT_CANCELED.
     */
    private void loadAuthPage() {
        try {
            String validationUrl = getIntent().getStringExtra("validation-url");
            String url;
            if (validationUrl == null) {
                String clientId = getIntent().getStringExtra("client_id");
                String scope = getIntent().getStringExtra("scope");
                String apiVersion = getIntent().getStringExtra("api_version");
                url = Settings2.getOAuthHost() + "/authorize?client_id=" + clientId +
                        "&scope=" + scope +
                        "&redirect_uri=" + URLEncoder.encode(Settings2.getOAuthHost() + "/blank.html","utf-8") +
                        "&display=mobile" +
                        "&v=" + URLEncoder.encode(apiVersion, "utf-8") +
                        "&response_type=token";
            }
            else{
                url = validationUrl;
            }

            webView = findViewById(ViewIds.webView);
            webView.setWebViewClient(new AuthWebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            // Cleanup failures are only logged, so the page still loads.
            try{
                WebSettings settings=webView.getSettings();
                settings.setSaveFormData(false);
                settings.setSavePassword(false);
                webView.clearCache(true);

                CookieSyncManager.createInstance(this);
                CookieManager cookieManager = CookieManager.getInstance();
                // removeAllCookies needs API 21; older devices use the older removeAllCookie call.
                if (Build.VERSION.SDK_INT >= 21)
                    cookieManager.removeAllCookies(null);
                else
                    cookieManager.removeAllCookie();}
            catch(Exception e){
                e.printStackTrace();
            }

            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            webView.loadUrl(url);
            // Stays invisible until onPageFinished shows it, unless an error has cleared
            // pageVisible.
            webView.setVisibility(View.INVISIBLE);
        }
        catch(Exception ex){
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private class AuthWebViewClient extends WebViewClient {
        /**
         * Set to false after a load error so the failed page stays hidden under the dialog. It is
         * set back to true when a new URL is allowed to load.
         */
        boolean pageVisible = true;
        private boolean handleRedirect(String url) {
            if(url.startsWith(Settings2.getOAuthHost() + "/blank.html")){
                // Everything after '#' is passed on unparsed. If there is no '#', indexOf gives -1
                // and the whole URL is passed.
                String authInfo = url.substring(url.indexOf('#')+1);
                Intent data = new Intent("com.qualadex.vkontakte.auth-token");
                data.putExtra("token-data", authInfo);
                // Marks the result when the activity was opened for validation, and echoes the
                // caller's validation-request id, which defaults to 0.
                if (getIntent().hasExtra("validation-url"))
                    data.putExtra("validation-url", true);
                if (getIntent().hasExtra("validation-request"))
                    data.putExtra("validation-request", getIntent().getLongExtra("validation-request", 0));

                setResult(RESULT_OK, data);
                finish();
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view,url);
            if (pageVisible)
                view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Also checked when a page starts, so the redirect is caught even when
            // shouldOverrideUrlLoading is not called for it.
            handleRedirect(url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            pageVisible = false;
            try{
                AlertDialog.Builder
                        dialog = new AlertDialog.Builder(AuthActivity.this);
                dialog.setMessage(description);
                dialog.setPositiveButton(AppStrings.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Retry rebuilds the URL and clears cookies and cache again.
                        loadAuthPage();
                    }
                });
                dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                dialog.show();

            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            // Returning true stops the WebView from loading the blank page once the token has been
            // taken.
            if (handleRedirect(url))
                return true;
            else{
                pageVisible = true;
                return false;
            }
        }
    }
}
