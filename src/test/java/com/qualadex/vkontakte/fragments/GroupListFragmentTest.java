package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.adapter.SectionedAdapter;
import com.qualadex.vkontakte.api.model.Group;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.util.Navigator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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

    @Test
    public void searchPagesOnPastTheMemberGroupsItLeavesOut() throws Exception {
        synchronized (stub.store()) {
            for (int i = 0; i < 60; i++)
                stub.store().getJSONArray("groups").put(new JSONObject().put("id", 5000 + i).put("name", "Chess circle " + i)
                        .put("type", "group").put("members", new JSONArray(i < 5 ? "[1]" : "[]")));
        }
        Navigator.openUserGroups(Session.getUserId(), false);
        Host.followIntents(controller);
        GroupListFragment page = firstPage();
        Host.idle(300);
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        SearchView search = (SearchView) ChatScreens.item(controller.get(), 1).getActionView();
        search.setIconified(false);
        search.setQuery("chess circle", false);
        SectionedAdapter<?> adapter = (SectionedAdapter<?>) ((RecyclerView) page.getView().findViewById(R.id.dataList)).getAdapter();
        assertTrue(Host.until(() -> adapter.getSectionSize(1) == 45, 5000));
        page.onLoadMore();
        assertTrue(Host.until(() -> adapter.getSectionSize(1) > 45, 5000));
        Host.idle(300);
        // the 55 groups the user is not in, each once
        assertEquals(55, adapter.getSectionSize(1));
        assertEquals("Chess circle 59", ((Group) adapter.getSectionItems(1).get(54)).name);
    }

    @Test
    public void aRefusedRepostSaysSo() throws Exception {
        Navigator.openRepostGroups(2, 1, false);
        Host.followIntents(controller);
        RecyclerView list = firstPage().getView().findViewById(R.id.dataList);
        View club = row(list, "Language Club");
        synchronized (stub.store()) {
            JSONArray posts = stub.store().getJSONArray("posts");
            for (int i = 0; i < posts.length(); i++)
                if (posts.getJSONObject(i).getLong("owner_id") == 2 && posts.getJSONObject(i).getLong("id") == 1) posts.remove(i--);
        }
        Host.tap(list, club);
        assertTrue(Host.until(() -> ShadowToast.getLatestToast() != null, 5000));
        assertFalse(Host.texts(ShadowToast.getLatestToast().getView()).isEmpty());
    }
}
