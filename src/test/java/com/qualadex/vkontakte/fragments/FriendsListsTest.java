package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.util.OrderHistory;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.Host;

/** The friend lists behind the profile's friends counter: all friends with search, and the requests tab. */
@RunWith(RobolectricTestRunner.class)
public class FriendsListsTest extends SignedIn {
    private Fragment pager;

    @Before
    public void setUp() throws Exception {
        ChatScreens.shown(controller).getView().findViewById(R.id.counter_friends).performClick();
        Host.idle(400);
        pager = ChatScreens.shown(controller);
    }

    /** The list of the pager's tab of the type. */
    private RecyclerView tab(String type) {
        for (Fragment page : pager.getChildFragmentManager().getFragments())
            if (type.equals(page.getArguments().getString("type"))) return page.getView().findViewById(R.id.dataList);
        throw new AssertionError("no tab " + type);
    }

    private boolean stored(String key, String pair) {
        synchronized (stub.store()) {
            return stub.store().optJSONArray(key).toString().contains(pair);
        }
    }

    @Test
    public void allFriendsAreListedAndSearchFindsOthers() throws Exception {
        assertTrue(pager instanceof FriendsPagerFragment);
        RecyclerView all = tab("all");
        ChatScreens.row(all, "Vera Smirnova");
        assertTrue(Host.texts(all).containsAll(Arrays.asList("Boris Ivanov", "On the road")));

        SearchView search = (SearchView) ChatScreens.item(controller.get(), 1).getActionView();
        search.setIconified(false);
        search.setQuery("orl", false);
        ChatScreens.row(all, "Gleb Orlov");
        assertFalse(Host.texts(all).contains("Vera Smirnova"));
    }

    @Test
    public void requestsAreAcceptedButExchangeOnesNotCancelled() throws Exception {
        synchronized (stub.store()) {
            stub.store().getJSONArray("requests").put(new JSONArray("[1,5]"));
        }
        OrderHistory.addOrder("friends", "5");
        ((ViewPager) pager.getView().findViewById(R.id.viewPager)).setCurrentItem(2);
        Host.idle(300);
        RecyclerView requests = tab("requests");
        ChatScreens.tapOn(requests, ChatScreens.row(requests, "Gleb Orlov").findViewById(R.id.add));
        ChatScreens.tapOn(requests, ChatScreens.row(requests, "Daria Kuznetsova").findViewById(R.id.delete));
        assertTrue(Host.until(() -> stored("friends", "[1,4]"), 3000));
        Host.idle(300);
        assertTrue(stored("requests", "[1,5]"));
        assertTrue(Host.until(() -> !Host.texts(requests).contains("Gleb Orlov"), 3000));
        assertTrue(Host.texts(requests).contains("Daria Kuznetsova"));
    }
}
