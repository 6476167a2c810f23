package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.util.Navigator;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import apistub.Host;

/** The groups list: the user's groups, the invitation to the app's group, leaving groups, suggestions, reposting to a group. */
@RunWith(RobolectricTestRunner.class)
public class GroupListFragmentTest extends SignedIn {
    private GroupListFragment firstPage() {
        for (Fragment f : shown().getChildFragmentManager().getFragments())
            if (f instanceof GroupListFragment && "all".equals(f.getArguments().getString("type"))) return (GroupListFragment) f;
        throw new AssertionError("no groups page");
    }

    private boolean member(long group) throws Exception {
        synchronized (stub.store()) {
            JSONArray groups = stub.store().getJSONArray("groups");
            for (int i = 0; i < groups.length(); i++)
                if (groups.getJSONObject(i).getLong("id") == group)
                    return groups.getJSONObject(i).optJSONArray("members").toString().matches(".*[\\[,]" + Session.getUserId() + "[,\\]].*");
            throw new AssertionError("no group " + group);
        }
    }

    @Test
    public void listShowsGroupsInvitesToTheAppsGroupAndLeavesSelected() throws Exception {
        Navigator.openUserGroups(Session.getUserId(), false);
        Host.followIntents(controller);
        assertTrue(shown() instanceof GroupsTabsFragment);
        GroupListFragment page = firstPage();
        RecyclerView list = page.getView().findViewById(R.id.dataList);
        row(list, "Language Club");

        AlertDialog invite = (AlertDialog) ShadowDialog.getLatestDialog();
        invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(800);
        assertTrue(Host.until(() -> member(91942637), 5000));

        ChatScreens.longPress(list, row(list, "Language Club"));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        page.onOptionsItemSelected(toolbar.getMenu().findItem(2));
        Host.idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> !member(10), 5000));
        assertTrue(Host.until(() -> !Host.texts(list).contains("Language Club"), 5000));

        ((ViewPager) shown().getView().findViewById(R.id.viewPager)).setCurrentItem(2);
        assertTrue(Host.until(() -> Host.texts(shown().getView()).contains("Sports 44"), 5000));
    }

    @Test
    public void homeLeavesSelectionAndKeepsTheList() throws Exception {
        Navigator.openUserGroups(Session.getUserId(), false);
        Host.followIntents(controller);
        GroupListFragment page = firstPage();
        RecyclerView list = page.getView().findViewById(R.id.dataList);
        ChatScreens.longPress(list, row(list, "Language Club"));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(2).isVisible());

        int rows = list.getAdapter().getItemCount();
        page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Host.idle(100);
        assertFalse(toolbar.getMenu().findItem(2).isVisible());
        assertEquals(rows, list.getAdapter().getItemCount());
    }

    @Test
    public void repostGoesToThePickedGroupsWall() throws Exception {
        Navigator.openRepostGroups(2, 1, false);
        Host.followIntents(controller);
        RecyclerView list = firstPage().getView().findViewById(R.id.dataList);
        Host.tap(list, row(list, "Language Club"));
        assertTrue(Host.until(() -> {
            synchronized (stub.store()) {
                boolean found = false;
                JSONArray posts = stub.store().getJSONArray("posts");
                for (int i = 0; i < posts.length(); i++)
                    found |= posts.getJSONObject(i).getLong("owner_id") == -10 && "2_1".equals(posts.getJSONObject(i).optString("copy_of"));
                return found;
            }
        }, 5000));
    }
}
