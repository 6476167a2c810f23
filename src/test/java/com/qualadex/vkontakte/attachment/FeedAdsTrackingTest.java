package com.qualadex.vkontakte.attachment;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.util.Navigator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import apistub.ApiStub;
import apistub.Host;

/** Job 8: a feed ad's load and impression reach the statistics URLs that the stand-in handed out. */
@RunWith(RobolectricTestRunner.class)
public class FeedAdsTrackingTest {
    private ApiStub stub;

    @After
    public void tearDown() {
        Host.stopServices();
        stub.stop();
    }

    private boolean hit(String ref) {
        synchronized (stub.store()) {
            org.json.JSONArray hits = stub.store().optJSONArray("ad_hits");
            for (int i = 0; hits != null && i < hits.length(); i++) if (ref.equals(hits.optString(i))) return true;
            return false;
        }
    }

    @Test
    public void loadAndImpressionHitTheAdsStatisticsUrls() throws Exception {
        stub = ApiStub.start();
        // an ad id of its own, as the program counts each ad's load and impression once a process
        long ad = 1000 + System.nanoTime() % 100000;
        synchronized (stub.store()) {
            stub.store().getJSONArray("ads").getJSONObject(0).put("id", ad);
        }
        ActivityController<? extends Activity> controller = Host.startSignedIn(stub);
        Navigator.openNews(Session.getUserId(), false);
        Host.followIntents(controller);
        Fragment news = ((FragmentActivity) controller.get()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        RecyclerView list = news.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.dataList);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);

        assertTrue(Host.until(() -> hit(ad + "/load") && hit(ad + "/impression"), 15000));
    }
}
