package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.util.Navigator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;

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

/** Attachments in a conversation: a gallery photo and a document file are uploaded and sent with the text. */
@RunWith(RobolectricTestRunner.class)
public class ChatAttachmentsTest extends SignedIn {
    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        Host.stopServices();
    }

    /** The picker the fragment started answers with the file, as the gallery or file app would. */
    private void pick(ChatFragment chat, int item, File file) throws Exception {
        chat.onOptionsItemSelected(ChatScreens.item(controller.get(), item));
        ShadowActivity shadow = shadowOf(controller.get());
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertNotNull(picker);
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Host.idle(100);
    }

    @Test
    public void photoAndDocumentAreUploadedAndSent() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File doc = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.txt");
        Files.write(doc.toPath(), "Friday: club at six".getBytes("UTF-8"));

        Navigator.openMessages(2, false);
        ChatFragment chat = (ChatFragment) ChatScreens.shown(controller);
        RecyclerView list = chat.getView().findViewById(R.id.dataList);
        ChatScreens.row(list, "Fine, thanks. See you on Friday?");
        ((EditText) chat.getView().findViewById(R.id.sendBox).findViewById(R.id.text)).setText("Photo and plan");
        pick(chat, R.id.attachPhotoFromGallery, photo);
        pick(chat, R.id.attachDocFromGallery, doc);
        chat.getView().findViewById(R.id.send).performClick();

        assertTrue(Host.until(() -> ChatScreens.message(stub, 1, 2, "Photo and plan") != null, 15000));
        int[] bubble = new int[2];
        ChatScreens.row(list, "Photo and plan").findViewById(R.id.card).getLocationInWindow(bubble);
        assertTrue("the bubble starts at " + bubble[0], bubble[0] >= 0);
        JSONArray attached = ChatScreens.message(stub, 1, 2, "Photo and plan").getJSONArray("attachments");
        assertEquals(2, attached.length());
        JSONObject sentPhoto = stub.store().getJSONArray("photos").getJSONObject(stub.store().getJSONArray("photos").length() - 1);
        assertEquals("photo1_" + sentPhoto.getLong("id"), attached.getString(0));
        assertEquals(64, sentPhoto.getInt("width"));
        JSONObject sentDoc = stub.store().getJSONArray("docs").getJSONObject(stub.store().getJSONArray("docs").length() - 1);
        assertEquals("doc1_" + sentDoc.getLong("id"), attached.getString(1));
        try (InputStream in = new URL(stub.url() + "/doc/1_" + sentDoc.getLong("id")).openStream()) {
            assertArrayEquals(Files.readAllBytes(doc.toPath()), in.readAllBytes());
        }
    }
}
