package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.util.Navigator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import apistub.Host;

/** A conversation's own background: picked from the gallery through the chat menu, saved for the conversation and shown. */
@RunWith(RobolectricTestRunner.class)
public class ChatBackgroundTest extends SignedIn {
    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean("pref_key_chat_use_background", true).commit();
    }

    @Test
    public void pickedBackgroundIsSavedAndShown() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sunset.png");
        try (OutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Navigator.openMessages(2, false);
        ChatFragment chat = (ChatFragment) ChatScreens.shown(controller);
        ImageView background = chat.getView().findViewById(R.id.background);
        Host.idle(300);
        Object before = background.getDrawable();
        chat.onOptionsItemSelected(ChatScreens.item(controller.get(), R.id.background));
        ShadowActivity shadow = shadowOf(controller.get());
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "chat_backgrounds/2.jpg");
        assertTrue(saved.length() > 0);
        assertTrue(Host.until(() -> background.getDrawable() != null && background.getDrawable() != before, 5000));
    }

    @Test
    public void backgroundWhoseFileIsGoneIsNotSaved() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.png");
        Navigator.openMessages(2, false);
        ChatFragment chat = (ChatFragment) ChatScreens.shown(controller);
        chat.onOptionsItemSelected(ChatScreens.item(controller.get(), R.id.background));
        ShadowActivity shadow = shadowOf(controller.get());
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "chat_backgrounds/2.jpg").exists());
        assertSame(chat, ChatScreens.shown(controller));
    }
}
