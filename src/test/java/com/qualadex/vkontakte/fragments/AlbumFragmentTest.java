package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.api.model.Photo;
import com.qualadex.vkontakte.util.Navigator;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import apistub.Host;

/** An album's photos: delete selected, save to the device, copy the link, delete the album; copy another's photos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumFragmentTest extends SignedIn {
    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private AlbumFragment open(long owner, long album) throws Exception {
        Navigator.openAlbum(owner, album, null, false, false);
        Host.followIntents(controller);
        Fragment shown = shown();
        RecyclerView photos = shown.getView().findViewById(R.id.dataList);
        assertTrue(Host.until(() -> photo(photos, 0) != null, 3000));
        return (AlbumFragment) shown;
    }

    private static View photo(RecyclerView list, long id) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).getTag() instanceof Photo && (id == 0 || ((Photo) list.getChildAt(i).getTag()).id == id))
                return list.getChildAt(i);
        return null;
    }

    private void menu(Fragment page, int item) throws Exception {
        Host.idle(100);
        page.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(item));
        Host.idle(300);
    }

    private static void confirm() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(800);
    }

    private JSONObject stored(String list, long owner, long id) {
        synchronized (stub.store()) {
            JSONArray all = stub.store().optJSONArray(list);
            for (int i = 0; i < all.length(); i++)
                if (all.optJSONObject(i).optLong("owner_id") == owner && all.optJSONObject(i).optLong("id") == id) return all.optJSONObject(i);
            return null;
        }
    }

    @Test
    public void ownAlbumPhotosAreSavedSelectedAndDeletedThenTheAlbum() throws Exception {
        AlbumFragment album = open(1, 100);
        RecyclerView photos = album.getView().findViewById(R.id.dataList);

        menu(album, R.id.save);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(2, downloads.getRequestCount());
        assertTrue(shadowOf(downloads.getRequest(0)).getUri().toString().startsWith(stub.url() + "/img/"));

        menu(album, R.id.copyLink);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://vk.com/album1_100", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        View sea = photo(photos, 2);
        float x = sea.getLeft() + sea.getWidth() / 2f, y = sea.getTop() + sea.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        photos.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        Host.idle(800);
        photos.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        menu(album, R.id.deleteSelected);
        confirm();
        assertTrue(Host.until(() -> stored("photos", 1, 2) == null && photo(photos, 2) == null, 3000));
        assertTrue(stored("photos", 1, 3) != null);

        menu(album, R.id.uploadPhotoFromGallery);
        File picture = new File(activity.getCacheDir(), "picked.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(Host.until(() -> photo(photos, 4) != null, 5000));
        assertEquals(100, stored("photos", 1, 4).getLong("album_id"));

        menu(album, R.id.delete);
        confirm();
        assertTrue(Host.until(() -> stored("albums", 1, 100) == null
                && !(shown() instanceof AlbumFragment), 3000));
    }

    @Test
    public void anotherUsersPhotosAreCopiedToMyAlbum() throws Exception {
        AlbumFragment album = open(2, -7);
        menu(album, R.id.saveToAlbum);
        confirm();
        assertTrue(Host.until(() -> {
            synchronized (stub.store()) {
                JSONArray all = stub.store().optJSONArray("photos");
                JSONObject copy = all.optJSONObject(all.length() - 1);
                return copy.optLong("owner_id") == 1 && "p4".equals(copy.optString("img"));
            }
        }, 3000));
    }
}
