package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.adapter.NewsFeedAdapter;
import com.qualadex.vkontakte.api.model.FeedItem;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.attachment.RecyclerScrollController.LoadMoreListener;
import com.qualadex.vkontakte.util.Navigator;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.Host;

/** Collections: the common list from the collections host, one's own collection made and saved, a collection's feed of its groups' posts. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsFragmentTest extends SignedIn {
    @Test
    public void commonCollectionOpensTheFeedOfItsGroups() throws Exception {
        Navigator.openCollections(false);
        Host.followIntents(controller);
        Host.idle(800);
        RecyclerView list = page(CommonCollectionsFragment.class).getView().findViewById(R.id.dataList);
        Host.tap(list, row(list, "Languages"));
        Host.followIntents(controller);
        Host.idle(500);
        assertTrue(shown() instanceof CollectionFeedFragment);
        RecyclerView feed = shown().getView().findViewById(R.id.dataList);
        assertTrue(Host.until(() -> Host.texts(feed).toString().contains("Club meeting on Friday"), 5000));
        assertFalse(Host.texts(feed).toString().contains("Sports 44"));
        assertOnePage((CollectionFeedFragment) shown(), feed);
    }

    /** The list's end reached with the one page there is: nothing more is asked for and no post stands twice. */
    static void assertOnePage(LoadMoreListener screen, RecyclerView feed) throws Exception {
        SwipeRefreshLayout refresh = ((Fragment) screen).getView().findViewById(R.id.refresh);
        assertTrue(Host.until(() -> !refresh.isRefreshing(), 5000));
        screen.onLoadMore();
        assertTrue(Host.until(() -> !refresh.isRefreshing(), 5000));
        List<FeedItem> items = ((NewsFeedAdapter) feed.getAdapter()).getItems();
        assertEquals(items.size(), items.stream().map(i -> i.sourceId + "_" + i.postId).distinct().count());
    }

    @Test
    public void myNewCollectionIsSavedWithItsGroupAndOpensItsFeed() throws Exception {
        Navigator.openCollections(false);
        Host.followIntents(controller);
        ((ViewPager) shown().getView().findViewById(R.id.viewPager)).setCurrentItem(1);
        Host.idle(200);
        page(MyCollectionsFragment.class).getView().findViewById(R.id.actionButton).performClick();
        Host.followIntents(controller);
        assertTrue(shown() instanceof CollectionEditFragment);
        TextView title = shown().getView().findViewById(R.id.title);
        title.requestFocus();
        title.setText("Reading");
        shown().getView().findViewById(R.id.actionButton).performClick();
        Host.followIntents(controller);
        RecyclerView groups = shown().getView().findViewById(R.id.dataList);
        assertTrue(Host.until(() -> Host.texts(groups).contains("Language Club"), 5000));
        assertEquals(groups.getWidth(), groups.getChildAt(0).getWidth()); // the header
        Host.tap(groups, row(groups, "Language Club"));
        assertTrue(Host.until(() -> {
            synchronized (stub.store()) {
                JSONObject storage = stub.store().optJSONObject("storage").optJSONObject("1");
                String saved = storage == null || storage.names() == null ? "" : storage.optString(storage.names().optString(0));
                return saved.contains("\"title\":\"Reading\"") && saved.contains("\"groups\":[10]");
            }
        }, 5000));

        activity.onBackPressed();
        Host.idle(300);
        RecyclerView mine = page(MyCollectionsFragment.class).getView().findViewById(R.id.dataList);
        assertTrue(Host.until(() -> Host.texts(mine).contains("Reading"), 5000));
        Host.tap(mine, row(mine, "Reading"));
        Host.followIntents(controller);
        assertTrue(shown() instanceof CollectionFeedFragment);
        RecyclerView feed = shown().getView().findViewById(R.id.dataList);
        assertTrue(Host.until(() -> Host.texts(feed).contains("Club meeting on Friday"), 5000));
    }
}
