package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.OrderHistory;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.Host;

/** The actions of the profile's menu: status, friendship, favourites, post notifications, blocking, link, message. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActionsTest extends SignedIn {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = controller.get();
    }

    private Fragment open(long user) throws Exception {
        Navigator.openUser(user, false);
        return ChatScreens.shown(controller);
    }

    private void menu(Fragment profile, int id) throws Exception {
        profile.onOptionsItemSelected(ChatScreens.item(activity, id));
        Host.idle(300);
    }

    /** Whether the stand-in's list under the key (in the signed-in user's record when mine) holds the value. */
    private boolean holds(boolean mine, String key, Object value) {
        synchronized (stub.store()) {
            JSONArray list = mine ? stub.store().optJSONArray("users").optJSONObject(0).optJSONArray(key) : stub.store().optJSONArray(key);
            return list != null && list.toString().contains(value.toString());
        }
    }

    @Test
    public void menuActionsOnAnotherUsersProfileReachTheServer() throws Exception {
        Fragment profile = open(5);
        menu(profile, R.id.friendship);
        menu(profile, R.id.fave);
        menu(profile, R.id.notify);
        assertTrue(Host.until(() -> holds(true, "subscriptions", 5), 3000));
        assertTrue(Host.until(() -> holds(false, "requests", "[1,5]") && holds(true, "fave_users", 5), 3000));
        menu(profile, R.id.lock);
        assertTrue(Host.until(() -> holds(true, "banned", 5), 3000));
        assertTrue(Host.until(() -> activity.getString(R.string.action_unlock).equals(String.valueOf(ChatScreens.item(activity, R.id.lock).getTitle())), 3000));
        menu(profile, R.id.lock);
        assertTrue(Host.until(() -> !holds(true, "banned", 5), 3000));

        menu(profile, R.id.copyLink);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://vk.com/id5", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        menu(profile, R.id.message);
        Fragment chat = ChatScreens.shown(controller);
        assertTrue(chat instanceof ChatFragment);
        assertEquals(5L, chat.getArguments().getLong("user_id"));
    }

    @Test
    public void ownStatusIsSetFromTheDialog() throws Exception {
        Fragment profile = ChatScreens.shown(controller);
        menu(profile, R.id.status);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.status)).setText("Back from holidays");
        ChatScreens.confirm();
        assertTrue(Host.until(() -> Host.texts(profile.getView()).contains("Back from holidays"), 3000));
        synchronized (stub.store()) {
            assertEquals("Back from holidays", stub.store().getJSONArray("users").getJSONObject(0).getString("status"));
        }
    }

    @Test
    public void removingAFriendAsksFirstAndIsRefusedForExchangeFriends() throws Exception {
        Fragment profile = open(2);
        menu(profile, R.id.friendship);
        ChatScreens.confirm();
        assertTrue(Host.until(() -> !holds(false, "friends", "[1,2]"), 3000));

        OrderHistory.addOrder("friends", "3");
        profile = open(3);
        menu(profile, R.id.friendship);
        ChatScreens.confirm();
        Host.idle(500);
        assertTrue(holds(false, "friends", "[1,3]"));
        assertTrue(Host.texts(ShadowToast.getLatestToast().getView()).contains(activity.getString(R.string.blocked_by_likes_exchange)));
    }
}
