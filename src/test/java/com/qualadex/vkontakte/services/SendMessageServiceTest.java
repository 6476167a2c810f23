package com.qualadex.vkontakte.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.fragments.ChatFragment;
import com.qualadex.vkontakte.util.Navigator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import apistub.Host;

/** The send queue: a message whose upload fails is kept as failed, then sent again or dropped. */
@RunWith(RobolectricTestRunner.class)
public class SendMessageServiceTest extends SignedIn {
    private ChatFragment chat;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Navigator.openMessages(2, false);
        Host.followIntents(controller);
        chat = (ChatFragment) shown();
        list = chat.getView().findViewById(R.id.dataList);
        assertTrue(Host.until(() -> Host.texts(list).contains("Hi Anna!"), 5000));
    }

    @After
    public void tearDown() {
        Host.stopServices();
    }

    private final File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "queued.png");

    private void takePhoto() throws Exception {
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Types the text, attaches a gallery photo that is gone by the time it is uploaded, and presses send. */
    private View queueUnreadable(String text) throws Exception {
        takePhoto();
        ((EditText) chat.getView().findViewById(R.id.sendBox).findViewById(R.id.text)).setText(text);
        Host.idle(100);
        chat.onOptionsItemSelected(((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.attachPhotoFromGallery));
        ShadowActivity shadow = shadowOf(controller.get());
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Host.idle(100);
        assertTrue(photo.delete());
        chat.getView().findViewById(R.id.send).performClick();
        View[] retry = new View[1];
        assertTrue(Host.until(() -> {
            for (int i = 0; i < list.getChildCount(); i++)
                if (Host.texts(list.getChildAt(i)).contains(text)) retry[0] = list.getChildAt(i).findViewById(R.id.retry);
            return retry[0] != null && retry[0].getVisibility() == View.VISIBLE;
        }, 15000));
        return retry[0];
    }

    private JSONObject stored(String text) throws Exception {
        synchronized (stub.store()) {
            JSONArray all = stub.store().getJSONArray("messages");
            for (int i = 0; i < all.length(); i++)
                if (all.getJSONObject(i).optString("text").equals(text)) return all.getJSONObject(i);
            return null;
        }
    }

    @Test
    public void failedMessageIsRetriedOrCancelled() throws Exception {
        View retry = queueUnreadable("Queued hello");
        assertNull(stored("Queued hello"));
        takePhoto();
        retry.performClick();
        assertTrue(Host.until(() -> stored("Queued hello") != null, 15000));
        assertEquals(1, stored("Queued hello").getJSONArray("attachments").length());
        assertTrue(Host.until(() -> SendMessageService.getMessagesForPeer(2).isEmpty(), 3000));

        View cancelled = queueUnreadable("Never mind");
        ((View) cancelled.getParent()).findViewById(R.id.delete).performClick();
        assertTrue(SendMessageService.getMessagesForPeer(2).isEmpty());
        Host.until(() -> false, 1000);
        assertNull(stored("Never mind"));
        assertTrue(Host.until(() -> !Host.texts(list).contains("Never mind"), 3000));
        list.scrollBy(0, -150);
        assertEquals(1, Collections.frequency(Host.texts(list), "Queued hello"));
    }
}
