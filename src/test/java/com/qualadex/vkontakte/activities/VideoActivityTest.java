package com.qualadex.vkontakte.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.util.Navigator;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apistub.Host;

/** A video attachment's tap asks for the video and plays its player page in VideoActivity. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest extends SignedIn {
    @Test
    public void tappedVideoPlaysTheStandInsPlayerPage() throws Exception {
        Navigator.openCommentsWithoutObject("topic", -10, 1, true, null);
        Host.followIntents(controller);
        Fragment comments = shown();
        RecyclerView list = comments.getView().findViewById(R.id.comments);
        ViewGroup[] videos = new ViewGroup[1];
        assertTrue(Host.until(() -> (videos[0] = list.findViewById(R.id.videoAttachments)) != null && videos[0].getChildCount() > 0, 5000));
        videos[0].getChildAt(0).performClick();
        Intent started = null;
        for (long end = System.currentTimeMillis() + 5000; started == null && System.currentTimeMillis() < end; Host.idle(100))
            started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());

        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, started).setup().get();
        String loaded = shadowOf((WebView) video.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(stub.url() + "/video/-10_1?autoplay=true&fullscreen=true", loaded);
        HttpURLConnection page = (HttpURLConnection) new URL(loaded).openConnection();
        assertEquals(200, page.getResponseCode());
        page.disconnect();
    }
}
