package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.util.Navigator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import apistub.Host;

/** Group chats: created from chosen friends, renamed, muted, left, members removed and invited. */
@RunWith(RobolectricTestRunner.class)
public class ChatMembersFragmentTest extends SignedIn {
    private JSONObject chat(int index) {
        return stub.store().optJSONArray("chats").optJSONObject(index);
    }

    private String members(int index) {
        synchronized (stub.store()) {
            return chat(index).optJSONArray("users").toString();
        }
    }

    /** The friends page that the friends pager shows. */
    private Fragment friendsPage() throws Exception {
        Fragment pager = ChatScreens.shown(controller);
        Fragment[] friends = new Fragment[1];
        Host.until(() -> {
            for (Fragment page : pager.getChildFragmentManager().getFragments())
                if (page instanceof FriendsFragment && page.getView() != null && page.isMenuVisible()) friends[0] = page;
            return friends[0] != null;
        }, 5000);
        return friends[0];
    }

    @Test
    public void aChatIsCreatedFromTheChosenFriends() throws Exception {
        Navigator.openDialogs(false);
        ChatScreens.shown(controller).onOptionsItemSelected(ChatScreens.item(controller.get(), 3));
        Fragment friends = friendsPage();
        RecyclerView list = friends.getView().findViewById(R.id.dataList);
        ChatScreens.tapOn(list, ChatScreens.row(list, "Boris Ivanov").findViewById(R.id.select));
        ChatScreens.tapOn(list, ChatScreens.row(list, "Vera Smirnova").findViewById(R.id.select));
        Host.idle(200);
        friends.onOptionsItemSelected(ChatScreens.item(controller.get(), 2));
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).setText("Trip");
        ChatScreens.confirm();

        assertTrue(Host.until(() -> chat(1) != null, 5000));
        assertEquals("Trip", chat(1).optString("title"));
        assertEquals("[1,2,3]", members(1));
        assertTrue(ChatScreens.shown(controller) instanceof ChatFragment);
    }

    @Test
    public void theChatIsRenamedMutedAndLeft() throws Exception {
        Navigator.openMessages(2000000001L, false);
        ChatFragment chat = (ChatFragment) ChatScreens.shown(controller);
        assertTrue(Host.until(() -> ChatScreens.item(controller.get(), R.id.title).isVisible(), 5000));
        chat.onOptionsItemSelected(ChatScreens.item(controller.get(), R.id.title));
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).setText("Club");
        ChatScreens.confirm();
        assertTrue(Host.until(() -> "Club".equals(chat(0).optString("title")), 5000));

        chat.onOptionsItemSelected(ChatScreens.item(controller.get(), R.id.notify));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("notify", Context.MODE_PRIVATE).getBoolean("dnd2000000001", false));
        JSONObject me = stub.store().getJSONArray("users").getJSONObject(0);
        assertTrue(Host.until(() -> me.optJSONObject("silence") != null && me.optJSONObject("silence").optLong("2000000001") == -1, 5000));

        chat.onOptionsItemSelected(ChatScreens.item(controller.get(), R.id.leave));
        assertTrue(Host.until(() -> members(0).equals("[2,3]"), 5000));
    }

    @Test
    public void membersAreRemovedAndInvited() throws Exception {
        Navigator.openChatMembers(2000000001L);
        ChatMembersFragment chatMembers = (ChatMembersFragment) ChatScreens.shown(controller);
        RecyclerView list = chatMembers.getView().findViewById(R.id.dataList);
        ChatScreens.row(list, "Vera Smirnova").findViewById(R.id.delete).performClick();
        assertTrue(Host.until(() -> members(0).equals("[1,2]"), 5000));
        assertTrue(Host.until(() -> !Host.texts(list).toString().contains("Vera Smirnova"), 5000));

        chatMembers.getView().findViewById(R.id.actionButton).performClick();
        RecyclerView friends = friendsPage().getView().findViewById(R.id.dataList);
        Host.tap(friends, ChatScreens.row(friends, "Vera Smirnova"));
        assertTrue(Host.until(() -> members(0).equals("[1,2,3]"), 5000));
    }
}
