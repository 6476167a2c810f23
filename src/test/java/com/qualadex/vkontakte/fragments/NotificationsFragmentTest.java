package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.fragment.app.Fragment;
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
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The child page of the shown pager screen that is of the given class. */
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment f : shown().getChildFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (Host.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        throw new AssertionError(text + " not in " + Host.texts(list));
    }

    @Test
    public void notificationsAndCommentsAreShownAndMarkedViewed() throws Exception {
        Navigator.openNotifications(false);
        Host.followIntents(controller);
        Host.idle(1000);
        RecyclerView list = page(NotificationsFragment2.class).getView().findViewById(R.id.dataList);
        assertTrue(Host.texts(list).toString(), Host.texts(list).toString().contains("Gleb Orlov"));
        synchronized (stub.store()) {
            assertTrue(stub.store().getJSONObject("notifications_viewed").has(String.valueOf(Session.getUserId())));
        }
        RecyclerView comments = page(NotificationCommentsFragment.class).getView().findViewById(R.id.dataList);
        assertTrue(Host.texts(comments).toString(), Host.texts(comments).contains("Nice!"));
    }
}
