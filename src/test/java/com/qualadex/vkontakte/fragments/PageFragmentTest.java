package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.util.Navigator;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.Host;

/** A community's wiki page, asked for by id, shown from its view address. */
@RunWith(RobolectricTestRunner.class)
public class PageFragmentTest extends SignedIn {
    @Test
    public void pageLoadsItsViewAddress() throws Exception {
        Navigator.openPage(-10, 1);
        Host.followIntents(controller);
        Fragment page = shown();
        assertTrue(page instanceof PageFragment);
        WebView web = page.getView().findViewById(R.id.webView);
        assertTrue(Host.until(() -> shadowOf(web).getLastLoadedUrl() != null, 3000));
        assertEquals(stub.url() + "/page/-10_1", shadowOf(web).getLastLoadedUrl());
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("Be kind to each other."));
        }
    }
}
