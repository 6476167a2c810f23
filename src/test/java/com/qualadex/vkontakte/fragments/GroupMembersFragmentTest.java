package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.util.Navigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.Host;

/** A community's members, opened from its page's counter, and the search among them. */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersFragmentTest extends SignedIn {
    @Test
    public void membersCounterListsMembersAndSearchFindsOne() throws Exception {
        Navigator.openGroup(-10);
        Host.followIntents(controller);
        Fragment group = shown();
        group.getView().findViewById(R.id.counter_members).performClick();
        Host.idle(400);
        Host.followIntents(controller);

        Fragment members = shown();
        assertTrue(members instanceof GroupMembersFragment);
        assertTrue(Host.until(() -> Host.texts(members.getView()).contains("Boris Ivanov"), 5000));

        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(1).getActionView();
        search.setIconified(false);
        // opening the search reloads the plain list; its answer comes before the query is typed, as with a person typing
        Host.idle(500);
        search.setQuery("Smirnova", true);
        View all = ((GroupMembersFragment.MembersPagerAdapter) ((ViewPager) members.getView().findViewById(R.id.viewPager)).getAdapter()).findFragment(0).getView();
        // the search's answer replaces the list
        assertTrue(Host.until(() -> Host.texts(all).contains("Vera Smirnova") && !Host.texts(all).contains("Boris Ivanov"), 5000));
    }
}
