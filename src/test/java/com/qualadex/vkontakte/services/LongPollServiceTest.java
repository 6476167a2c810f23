package com.qualadex.vkontakte.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.fragments.ChatFragment;
import com.qualadex.vkontakte.util.Navigator;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.ApiStub;
import apistub.Host;

/** Live updates: a message sent to the signed-in user reaches the open conversation and the unread counter; one deleted elsewhere leaves it; a mute is sent once and a mute from elsewhere is kept. */
@RunWith(RobolectricTestRunner.class)
public class LongPollServiceTest extends SignedIn {
    @After
    public void tearDown() {
        Host.stopServices();
    }

    /** Another user, or the signed-in one on another device, calls the stand-in's API with their own token. */
    static void callAs(ApiStub stub, long user, String method, String params) throws Exception {
        String token = "token-of-" + user;
        synchronized (stub.store()) {
            stub.store().getJSONObject("tokens").put(token, user);
        }
        HttpURLConnection c = (HttpURLConnection) new URL(stub.url() + "/method/" + method + "?v=5.131&access_token=" + token
                + "&" + params).openConnection();
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    /** the long poll is connected once its server is known */
    boolean pollConnected() {
        synchronized (stub.store()) {
            return stub.store().optJSONObject("poll_keys") != null;
        }
    }

    static void sendAs(ApiStub stub, long user, long peer, String text) throws Exception {
        callAs(stub, user, "messages.send", "peer_id=" + peer + "&message=" + URLEncoder.encode(text, "UTF-8"));
    }

    @Test
    public void newMessageReachesOpenConversationAndCounter() throws Exception {
        Navigator.openMessages(2, false);
        Host.followIntents(controller);
        ChatFragment chat = (ChatFragment) shown();
        View list = chat.getView().findViewById(R.id.dataList);
        assertTrue(Host.until(() -> Host.texts(list).contains("Fine, thanks. See you on Friday?"), 5000));
        assertTrue(Host.until(this::pollConnected, 5000));
        // muted from the chat's menu with no end: the long poll's echo of it keeps it muted
        LongPollService.setDndEnabled(2, true);
        assertTrue(Host.until(() -> {
            synchronized (stub.store()) {
                return stub.store().getJSONArray("users").getJSONObject(0).optJSONObject("silence") != null;
            }
        }, 5000));

        sendAs(stub, 3, 1, "Are you coming to the club?");
        sendAs(stub, 2, 1, "Live from Boris");
        assertTrue(Host.texts(list).toString(), Host.until(() -> Host.texts(list).contains("Live from Boris"), 8000));
        assertTrue(Host.until(() -> LongPollService.messagesCount == 2, 3000));
        assertTrue(LongPollService.isDndEnabled(2));

        // deleted on another device: the long poll takes it off the screen
        long id = 0;
        synchronized (stub.store()) {
            JSONArray messages = stub.store().getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++)
                if ("Live from Boris".equals(messages.getJSONObject(i).optString("text"))) id = messages.getJSONObject(i).getLong("id");
        }
        callAs(stub, 1, "messages.delete", "message_ids=" + id);
        assertTrue(Host.until(() -> !Host.texts(list).contains("Live from Boris"), 8000));
    }

    @Test
    public void aFriendComingOnlineIsLastSeenNowInSeconds() throws Exception {
        Navigator.openMessages(2, false);
        Host.followIntents(controller);
        assertTrue(Host.until(this::pollConnected, 5000));
        assertTrue(Host.until(() -> CacheManager.getUserCache().getUser(2) != null, 5000));
        long before = CacheManager.getUserCache().getUser(2).lastSeen;
        callAs(stub, 2, "account.setOnline", "");
        assertTrue(Host.until(() -> CacheManager.getUserCache().getUser(2).lastSeen != before, 8000));
        assertEquals(System.currentTimeMillis() / 1000, CacheManager.getUserCache().getUser(2).lastSeen, 60);
    }

    @Test
    public void aNoteToSelfStaysOutOfAnotherOpenConversation() throws Exception {
        Navigator.openMessages(2, false);
        Host.followIntents(controller);
        View list = shown().getView().findViewById(R.id.dataList);
        assertTrue(Host.until(() -> Host.texts(list).contains("Fine, thanks. See you on Friday?"), 5000));
        assertTrue(Host.until(this::pollConnected, 5000));

        sendAs(stub, 1, 1, "Note to self");
        sendAs(stub, 2, 1, "Live from Boris");
        assertTrue(Host.until(() -> Host.texts(list).contains("Live from Boris"), 8000));
        assertFalse(Host.texts(list).contains("Note to self"));
    }

    /**
     * The long poll's answer for the signed-in user after ts, without waiting; ts 0 only gives the current ts.
     * The stand-in adds one update 114 for each account.setSilenceMode it receives, so these count those calls.
     */
    static JSONObject poll(ApiStub stub, long ts) throws Exception {
        String key;
        synchronized (stub.store()) {
            key = stub.store().getJSONObject("poll_keys").keys().next();
        }
        try (InputStream in = new URL(stub.url() + "/im?act=a_check&wait=0&key=" + key + "&ts=" + ts).openStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    static int silenceCalls(ApiStub stub, long ts) throws Exception {
        JSONArray updates = poll(stub, ts).getJSONArray("updates");
        int count = 0;
        for (int i = 0; i < updates.length(); i++)
            if (updates.getJSONArray(i).getInt(0) == 114) count++;
        return count;
    }

    @Test
    public void theChatMenuSendsOneMuteAndOneUnmuteWhileMutesFromElsewhereStillCount() throws Exception {
        Navigator.openMessages(2, false);
        Host.followIntents(controller);
        ChatFragment chat = (ChatFragment) shown();
        assertTrue(Host.until(this::pollConnected, 5000));
        long ts = poll(stub, 0).getLong("ts");
        MenuItem notify = ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.notify);

        chat.onOptionsItemSelected(notify);
        assertFalse(Host.until(() -> silenceCalls(stub, ts) > 1, 3000));
        assertEquals(1, silenceCalls(stub, ts));
        assertTrue(LongPollService.isDndEnabled(2));
        assertEquals(chat.getString(R.string.action_notifications_on), notify.getTitle().toString());

        chat.onOptionsItemSelected(notify);
        assertFalse(Host.until(() -> silenceCalls(stub, ts) > 2, 3000));
        assertEquals(2, silenceCalls(stub, ts));
        assertFalse(LongPollService.isDndEnabled(2));
        synchronized (stub.store()) {
            assertEquals(0, stub.store().getJSONArray("users").getJSONObject(0).getJSONObject("silence").getLong("2"));
        }
        assertEquals(chat.getString(R.string.action_notifications_off), notify.getTitle().toString());

        // muted on another device: the long poll's update alone turns the local flag on
        callAs(stub, 1, "account.setSilenceMode", "peer_id=3&time=-1");
        assertTrue(Host.until(() -> LongPollService.isDndEnabled(3), 5000));
        assertEquals(3, silenceCalls(stub, ts));
    }
}
