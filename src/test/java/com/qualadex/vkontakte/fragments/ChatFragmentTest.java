package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.util.Navigator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import apistub.Host;

/** One conversation: its history read, sending text, copying, deleting and forwarding messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest extends SignedIn {
    private ChatFragment open(long peer) throws Exception {
        Navigator.openMessages(peer, false);
        return (ChatFragment) ChatScreens.shown(controller);
    }

    private boolean sent(long to, String text, long forwarded) throws Exception {
        JSONObject m = ChatScreens.message(stub, 1, to, text);
        return m != null && (forwarded == 0 || m.getJSONArray("fwd").getLong(0) == forwarded);
    }

    @Test
    public void historyIsShownReadAndATypedMessageSent() throws Exception {
        ChatFragment chat = open(2);
        RecyclerView list = chat.getView().findViewById(R.id.dataList);
        // stay-unread is on by default: tapping the unread message marks the history read up to it
        Host.tap(list, ChatScreens.row(list, "Fine, thanks. See you on Friday?"));
        assertTrue(Host.until(() -> stub.store().optJSONObject("reads").optLong("1_2") == 3, 5000));

        ((EditText) chat.getView().findViewById(R.id.text)).setText("See you there");
        chat.getView().findViewById(R.id.send).performClick();
        assertTrue(Host.until(() -> sent(2, "See you there", 0), 5000));
        ChatScreens.row(list, "See you there");
    }

    @Test
    public void aRefusedSendShowsTheErrorAndKeepsTheText() throws Exception {
        stub.store().getJSONArray("users").getJSONObject(3).put("banned", new org.json.JSONArray().put(1));
        ChatFragment chat = open(4);
        EditText input = chat.getView().findViewById(R.id.text);
        input.setText("Hello Gleb");
        chat.getView().findViewById(R.id.send).performClick();
        assertTrue(Host.until(() -> ShadowToast.getLatestToast() != null, 5000));
        assertEquals("Can't send messages for users from blacklist",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());
        assertEquals("Hello Gleb", input.getText().toString());
        assertTrue(ChatScreens.message(stub, 1, 4, "Hello Gleb") == null);
    }

    @Test
    public void selectedMessagesAreCopiedAndDeleted() throws Exception {
        ChatFragment chat = open(2);
        RecyclerView list = chat.getView().findViewById(R.id.dataList);
        ChatScreens.longPress(list, ChatScreens.row(list, "Hi Anna!"));
        chat.onOptionsItemSelected(ChatScreens.item(controller.get(), R.id.copyToClipboard));
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hi Anna!", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        chat.onOptionsItemSelected(ChatScreens.item(controller.get(), R.id.delete));
        ChatScreens.confirm();
        JSONObject first = stub.store().getJSONArray("messages").getJSONObject(0);
        assertTrue(Host.until(() -> first.has("deleted_for"), 5000));
    }

    @Test
    public void aMessageIsForwardedToTheConversationPicked() throws Exception {
        ChatFragment chat = open(2);
        RecyclerView list = chat.getView().findViewById(R.id.dataList);
        ChatScreens.longPress(list, ChatScreens.row(list, "Hi Anna!"));
        chat.onOptionsItemSelected(ChatScreens.item(controller.get(), R.id.resend));

        DialogsFragment picker = (DialogsFragment) ChatScreens.shown(controller);
        RecyclerView dialogs = picker.getView().findViewById(R.id.dataList);
        Host.tap(dialogs, ChatScreens.row(dialogs, "Vera Smirnova"));
        ChatFragment withVera = (ChatFragment) ChatScreens.shown(controller);
        withVera.getView().findViewById(R.id.send).performClick();
        assertTrue(Host.until(() -> sent(3, "", 1), 5000));
    }
}
