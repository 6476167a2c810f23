package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.api.cache.CacheManager;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import apistub.Host;

/** A new own profile picture: the avatar's chooser, the picker, the crop (an outside activity) and the upload. */
@RunWith(RobolectricTestRunner.class)
public class ChangeAvatarTest extends SignedIn {
    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        Host.stopServices();
    }

    private String avatar() {
        synchronized (stub.store()) {
            return stub.store().optJSONArray("users").optJSONObject(0).optString("img");
        }
    }

    @Test
    public void pickedAndCroppedPictureBecomesTheProfilePhoto() throws Exception {
        Activity activity = controller.get();
        Fragment profile = ChatScreens.shown(controller);
        profile.getView().findViewById(R.id.photo).performClick();
        Host.idle(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Host.idle(200);

        ShadowActivity shadow = shadowOf(activity);
        File picked = new File(activity.getCacheDir(), "picked.png");
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", picked);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Host.idle(200);

        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Uri.fromFile(picked), crop.getData());
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));

        assertTrue(Host.until(() -> !avatar().equals("u1"), 5000));
        JSONObject photo = new JSONObject();
        synchronized (stub.store()) {
            for (int i = 0; i < stub.store().getJSONArray("photos").length(); i++) {
                JSONObject kept = stub.store().getJSONArray("photos").getJSONObject(i);
                if (kept.getString("img").equals(avatar())) photo = kept;
            }
        }
        assertEquals(-6, photo.optInt("album_id"));
        assertEquals(40, photo.optInt("width"));
        // the finished upload reloads the profile with the new picture
        assertTrue(Host.until(() -> CacheManager.getUserFullCache().getUserFull(1).getPhoto().contains(avatar()), 3000));
    }
}
