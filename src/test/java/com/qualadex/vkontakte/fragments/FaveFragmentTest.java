package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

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

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.robolectric.shadows.ShadowDialog;

/** Bookmarks: the saved users and links, chosen by a long press and removed together; the saved posts and photos. */
@RunWith(RobolectricTestRunner.class)
public class FaveFragmentTest extends SignedIn {
    private static void longPress(RecyclerView list, View row) throws InterruptedException {
        long time = SystemClock.uptimeMillis();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        Host.idle(ViewConfiguration.getLongPressTimeout() + 200);
        list.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Host.idle(100);
    }

    /** Opens the bookmarks and taps the tab with the given title. */
    private void openTab(String title) throws Exception {
        Navigator.openFaves(false);
        Host.followIntents(controller);
        for (View tab : activity.findViewById(R.id.tabs).getTouchables())
            if (Host.texts(tab).contains(title)) tab.performClick();
        Host.idle(300);
    }

    private JSONObject me() {
        JSONArray users = stub.store().optJSONArray("users");
        for (int i = 0; ; i++)
            if (users.optJSONObject(i).optLong("id") == Session.getUserId()) return users.optJSONObject(i);
    }

    @Test
    public void savedUsersAreShownAndTheSelectedOnesRemoved() throws Exception {
        Navigator.openFaves(false);
        Host.followIntents(controller);
        Host.idle(500);
        FaveUsersFragment users = page(FaveUsersFragment.class);
        RecyclerView list = users.getView().findViewById(R.id.dataList);
        longPress(list, row(list, "Vera Smirnova"));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(2).isVisible());
        users.onOptionsItemSelected(toolbar.getMenu().findItem(2));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(500);

        assertFalse(Host.texts(list).contains("Vera Smirnova"));
        synchronized (stub.store()) {
            JSONArray users2 = stub.store().getJSONArray("users");
            for (int i = 0; i < users2.length(); i++)
                if (users2.getJSONObject(i).getLong("id") == Session.getUserId())
                    assertEquals(0, users2.getJSONObject(i).getJSONArray("fave_users").length());
        }
    }

    @Test
    public void savedLinksAreShownAndTheSelectedOnesRemoved() throws Exception {
        openTab("Links");
        FaveLinksFragment links = page(FaveLinksFragment.class);
        RecyclerView list = links.getView().findViewById(R.id.dataList);
        assertTrue(Host.until(() -> Host.texts(list).contains("Grammar notes"), 3000));
        longPress(list, row(list, "Grammar notes"));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(2).isVisible());
        links.onOptionsItemSelected(toolbar.getMenu().findItem(2));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> !Host.texts(list).contains("Grammar notes"), 3000));
        assertTrue(Host.until(() -> {
            synchronized (stub.store()) {
                return me().optJSONArray("fave_links").length() == 0;
            }
        }, 3000));
    }

    @Test
    public void savedPostsAndPhotosAreShownInTheirTabs() throws Exception {
        openTab("Posts");
        RecyclerView posts = page(NewsFragment3.class).getView().findViewById(R.id.dataList);
        assertTrue(Host.until(() -> Host.texts(posts).contains("Club meeting on Friday"), 3000));

        openTab("Photos");
        RecyclerView photos = page(AlbumFragment2.class).getView().findViewById(R.id.dataList);
        assertTrue(Host.until(() -> {
            for (int i = 0; i < photos.getChildCount(); i++)
                if (photos.getChildAt(i).getTag() instanceof com.qualadex.vkontakte.api.model.Photo) {
                    com.qualadex.vkontakte.api.model.Photo photo = (com.qualadex.vkontakte.api.model.Photo) photos.getChildAt(i).getTag();
                    return photo.ownerId == 2 && photo.id == 1;
                }
            return false;
        }, 3000));
    }

    @Test
    public void pullToRefreshAfterTheLastPageFetchesNewlySavedPosts() throws Exception {
        openTab("Posts");
        NewsFragment3 saved = page(NewsFragment3.class);
        RecyclerView posts = saved.getView().findViewById(R.id.dataList);
        assertTrue(Host.until(() -> Host.texts(posts).contains("Club meeting on Friday"), 3000));
        synchronized (stub.store()) {
            me().getJSONArray("fave_posts").put("3_1");
        }
        saved.onRefresh();
        assertTrue(Host.until(() -> Host.texts(posts).contains("Reading a new book"), 3000));
    }
}
