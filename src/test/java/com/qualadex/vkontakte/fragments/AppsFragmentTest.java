package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.util.Navigator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.Host;

/** Games: the catalog from the API, a row opens the app's store page. */
@RunWith(RobolectricTestRunner.class)
public class AppsFragmentTest extends SignedIn {
    @Test
    public void catalogRowOpensTheAppsInstallPage() throws Exception {
        Navigator.openGames();
        Host.followIntents(controller);
        Host.idle(500);
        RecyclerView list = shown().getView().findViewById(R.id.dataList);
        Host.tap(list, row(list, "Word Cards"));
        assertEquals("market://details?id=org.example.wordcards", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void playerCountShowsEveryGroupOfThousands() throws Exception {
        synchronized (stub.store()) {
            stub.store().getJSONArray("apps").getJSONObject(0).put("members_count", 1000005);
        }
        Navigator.openGames();
        Host.followIntents(controller);
        Host.idle(500);
        RecyclerView list = shown().getView().findViewById(R.id.dataList);
        assertTrue(Host.texts(row(list, "Word Cards")).contains("1 000 005"));
    }
}
