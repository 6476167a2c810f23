package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.util.Navigator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import apistub.Host;

/** The community page: its header, membership, favourites, post notifications and the entry to its info. */
@RunWith(RobolectricTestRunner.class)
public class GroupProfileFragmentTest extends SignedIn {
    @Before
    public void setUp() throws Exception {
        Navigator.openGroup(-10);
        Host.followIntents(controller);
    }

    private void menu(int id) throws Exception {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
        shown().onOptionsItemSelected(item);
        Host.idle(600);
    }

    private String me() throws Exception {
        synchronized (stub.store()) {
            JSONArray users = stub.store().getJSONArray("users");
            for (int i = 0; i < users.length(); i++)
                if (users.getJSONObject(i).getLong("id") == Session.getUserId()) return users.getJSONObject(i).toString();
        }
        throw new AssertionError();
    }

    private String club() throws Exception {
        synchronized (stub.store()) {
            return stub.store().getJSONArray("groups").getJSONObject(0).toString();
        }
    }

    @Test
    public void leavesJoinsFavesAndSubscribes() throws Exception {
        assertTrue(shown() instanceof GroupProfileFragment);
        assertTrue(Host.texts(shown().getView()).toString(), Host.texts(shown().getView()).contains("Language Club"));

        menu(R.id.membership);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(600);
        assertTrue(Host.until(() -> "[2,3]".equals(new JSONObject(club()).getJSONArray("members").toString()), 5000));
        menu(R.id.membership);
        assertTrue(Host.until(() -> new JSONObject(club()).getJSONArray("members").toString().contains("1"), 5000));

        menu(R.id.fave);
        assertTrue(Host.until(() -> "[10]".equals(String.valueOf(new JSONObject(me()).optJSONArray("fave_groups"))), 5000));
        menu(R.id.notify);
        assertTrue(Host.until(() -> "[-10]".equals(String.valueOf(new JSONObject(me()).optJSONArray("subscriptions"))), 5000));
    }

    @Test
    public void infoShowsTheGroupsLinks() throws Exception {
        synchronized (stub.store()) {
            stub.store().getJSONArray("groups").getJSONObject(0).put("links", new JSONArray().put(new JSONObject().put("id", 1)
                    .put("url", "http://example.org/lessons").put("name", "Lessons").put("desc", "Weekly").put("photo_100", stub.url() + "/img/l1_100x100.png")));
        }
        Navigator.openGroup(-10); // loaded again, with its link
        Host.followIntents(controller);
        menu(R.id.info);
        Host.followIntents(controller);
        assertTrue(shown() instanceof GroupInfoFragment);
        assertTrue(Host.until(() -> Host.texts(shown().getView()).contains("http://example.org/club"), 5000));
        RecyclerView list = shown().getView().findViewById(R.id.dataList);
        View link = rowOnceShown(list, "Lessons"), contact = rowOnceShown(list, "ADMINISTRATOR");
        assertTrue(Host.until(() -> ((ImageView) link.findViewById(R.id.image)).getDrawable() != null
                && ((ImageView) contact.findViewById(R.id.image)).getDrawable() != null, 5000));
        Host.tap(list, link);
        assertEquals("http://example.org/lessons", String.valueOf(shadowOf(activity).getNextStartedActivity().getData()));
    }
}
