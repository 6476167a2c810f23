package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.attachment.RecyclerScrollController.LoadMoreListener;
import com.qualadex.vkontakte.util.Navigator;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.Host;

/** Job 10: a friend's profile menu opens the news of that friend alone. */
@RunWith(RobolectricTestRunner.class)
public class FriendNewsTest extends SignedIn {
    @Test
    public void profileMenuShowsTheFriendsNews() throws Exception {
        Navigator.openUser(2, false);
        Host.followIntents(controller);
        Fragment profile = shown();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.getMenuInflater().inflate(R.menu.user, menu);
        profile.onOptionsItemSelected(menu.findItem(R.id.show_news));
        Host.followIntents(controller);

        Fragment news = shown();
        assertTrue(news instanceof FriendNewsFragment);
        List<String> texts = Host.texts(news.getView());
        assertTrue(texts.toString(), texts.contains("A photo from the trip"));
        assertFalse(texts.toString(), texts.contains("Reading a new book"));
    }

    private Fragment openNews() throws Exception {
        Navigator.openUser(2, false);
        Host.followIntents(controller);
        MenuBuilder menu = new MenuBuilder(activity);
        activity.getMenuInflater().inflate(R.menu.user, menu);
        shown().onOptionsItemSelected(menu.findItem(R.id.show_news));
        Host.followIntents(controller);
        return shown();
    }

    /** Opened again from its cache, without auto-update, the list's end repeats no post. */
    @Test
    public void reopenedFromItsCacheTheEndRepeatsNoPost() throws Exception {
        SwipeRefreshLayout refresh = openNews().getView().findViewById(R.id.refresh);
        assertTrue(Host.until(() -> !refresh.isRefreshing(), 5000));
        Fragment news = openNews();
        RecyclerView feed = news.getView().findViewById(R.id.dataList);
        assertTrue(Host.texts(feed).contains("A photo from the trip"));
        CollectionsFragmentTest.assertOnePage((LoadMoreListener) news, feed);
    }
}
