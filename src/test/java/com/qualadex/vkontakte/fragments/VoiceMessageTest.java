package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.util.Navigator;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apistub.Host;

/** A voice message: the send button with nothing typed records, a second tap uploads the recording and sends it. */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest extends SignedIn {
    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        Host.stopServices();
    }

    @Test
    public void recordingIsUploadedAndSentAsAudioMessage() throws Exception {
        Navigator.openMessages(2, false);
        ChatFragment chat = (ChatFragment) ChatScreens.shown(controller);
        chat.getView().findViewById(com.qualadex.vkontakte.R.id.send).performClick();
        assertEquals(android.view.View.VISIBLE, chat.getView().findViewById(com.qualadex.vkontakte.R.id.voiceBox).getVisibility());
        // what the microphone recorded: the recorder cannot record here, so its file is written as it would be
        byte[] sound = new byte[2048];
        new java.util.Random(7).nextBytes(sound);
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "voicemsg.3gp").toPath(), sound);
        chat.getView().findViewById(com.qualadex.vkontakte.R.id.send).performClick();

        JSONArray messages = stub.store().getJSONArray("messages");
        int before = messages.length();
        assertTrue(Host.until(() -> messages.length() > before, 15000));
        JSONObject sent = messages.getJSONObject(messages.length() - 1);
        assertEquals(2, sent.getLong("to"));
        JSONArray docs = stub.store().getJSONArray("docs");
        JSONObject voice = docs.getJSONObject(docs.length() - 1);
        assertEquals("doc1_" + voice.getLong("id"), sent.getJSONArray("attachments").getString(0));
        assertEquals(5, voice.getInt("type"));
        assertEquals(sound.length, voice.getLong("size"));
        // the chat shows it with the voice message player, not as a file
        RecyclerView list = chat.getView().findViewById(com.qualadex.vkontakte.R.id.dataList);
        assertTrue(Host.until(() -> {
            for (int i = 0; i < list.getChildCount(); i++)
                if (((ViewGroup) list.getChildAt(i).findViewById(com.qualadex.vkontakte.R.id.audioMsgAttachments)).getChildAt(0) instanceof LinearLayout) return true;
            return false;
        }, 5000));
        assertFalse(Host.texts(list).contains("voicemsg.3gp"));
    }
}
