package com.qualadex.vkontakte.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.qualadex.vkontakte.api.ui.AuthActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import apistub.ApiStub;

/**
 * Sign-in: AuthActivity, started by the session, loads the stand-in's sign-in page; its redirect
 * comes back through the activity's result to Session.handleActivityResult.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignInTest {
    private ApiStub stub;
    private Application app;

    @Before
    public void setUp() {
        stub = ApiStub.start();
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_api_host", stub.url()).putString("pref_oauth_host", stub.url()).commit();
        Session.init(app, "friends,photos");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void signInLeavesTheSessionLoggedInAsTheSignedInUser() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Session.startAuthorization(host);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, started.intent).setup().get();

        // The page AuthActivity loads is the stand-in's sign-in page, which redirects to blank.html
        // with the token; the WebView would follow that redirect, here the test hands it on.
        WebView webView = auth.findViewById(ViewIds.webView);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);

        ShadowActivity result = shadowOf(auth);
        assertTrue(Session.handleActivityResult(host, started.requestCode, result.getResultCode(), result.getResultIntent()));
        long signedIn = stub.store().getLong("signed_in");
        assertTrue(Session.isLoggedIn());
        assertEquals(signedIn, Session.getUserId());

        // a restart reads the stored token again
        Session.init(app, "friends,photos");
        assertTrue(Session.isLoggedIn());
        assertEquals(signedIn, Session.getUserId());
    }
}
