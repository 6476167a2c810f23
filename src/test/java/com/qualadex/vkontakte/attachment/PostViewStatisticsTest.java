package com.qualadex.vkontakte.attachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.util.Navigator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import apistub.ApiStub;
import apistub.Host;

/** Job 9: the posts a feed shows are counted as viewed (stats.viewPosts); an ad's post is not. */
@RunWith(RobolectricTestRunner.class)
public class PostViewStatisticsTest {
    private ApiStub stub;

    @After
    public void tearDown() {
        Host.stopServices();
        stub.stop();
    }

    private int views(long owner, long id) {
        synchronized (stub.store()) {
            for (int i = 0; i < stub.store().optJSONArray("posts").length(); i++) {
                org.json.JSONObject p = stub.store().optJSONArray("posts").optJSONObject(i);
                if (p.optLong("owner_id") == owner && p.optLong("id") == id) return p.optInt("views");
            }
        }
        return -1;
    }

    @Test
    public void shownPostsAreCountedAsViewed() throws Exception {
        stub = ApiStub.start();
        ActivityController<? extends Activity> controller = Host.startSignedIn(stub);
        Navigator.openNews(Session.getUserId(), false);
        Host.followIntents(controller);

        // posts 2_1 and 3_1 are shown in the feed; -75778350_1 only as the ad
        assertTrue(Host.until(() -> views(2, 1) > 9 && views(3, 1) > 4, 15000));
        assertEquals(100, views(-75778350, 1));
    }
}
