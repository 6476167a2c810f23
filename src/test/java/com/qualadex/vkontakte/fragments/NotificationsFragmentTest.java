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

/** Answers: the notifications of the last month, marked as viewed, and the comment feed. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsFragmentTest extends SignedIn {
    @Test
    public void notificationsAndCommentsAreShownAndMarkedViewed() throws Exception {
        Navigator.openNotifications(false);
        Host.followIntents(controller);
        Host.idle(1000);
        RecyclerView list = page(NotificationsFragment2.class).getView().findViewById(R.id.dataList);
        assertTrue(Host.until(() -> Host.texts(list).toString().contains("Gleb Orlov"), 5000));
        assertTrue(Host.until(() -> {
            synchronized (stub.store()) {
                return stub.store().getJSONObject("notifications_viewed").has(String.valueOf(Session.getUserId()));
            }
        }, 5000));
        RecyclerView comments = page(NotificationCommentsFragment.class).getView().findViewById(R.id.dataList);
        assertTrue(Host.until(() -> Host.texts(comments).contains("Nice!"), 5000));
        CollectionsFragmentTest.assertOnePage(page(NotificationCommentsFragment.class), comments);
    }
}
