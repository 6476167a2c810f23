package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.api.model.Photo;
import com.qualadex.vkontakte.util.Navigator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import apistub.Host;

/** The photo viewer: like, save, copy the link and delete an own photo; copy and share another's. */
@RunWith(RobolectricTestRunner.class)
public class PhotoFeedFragmentTest extends SignedIn {
    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** opens the album and taps the photo, as the album screen opens the viewer */
    private PhotoFeedFragment view(long owner, long album, long photo) throws Exception {
        Navigator.openAlbum(owner, album, null, false, false);
        Host.followIntents(controller);
        RecyclerView photos = shown().getView().findViewById(R.id.dataList);
        View[] tile = new View[1];
        assertTrue(Host.until(() -> {
            for (int i = 0; i < photos.getChildCount(); i++)
                if (photos.getChildAt(i).getTag() instanceof Photo && ((Photo) photos.getChildAt(i).getTag()).id == photo) tile[0] = photos.getChildAt(i);
            return tile[0] != null;
        }, 3000));
        Host.tap(photos, tile[0]);
        Host.followIntents(controller);
        return (PhotoFeedFragment) shown();
    }

    private void menu(Fragment page, int item) throws Exception {
        Host.idle(100);
        page.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(item));
        Host.idle(500);
    }

    private JSONObject stored(long owner, long id) {
        synchronized (stub.store()) {
            JSONArray all = stub.store().optJSONArray("photos");
            for (int i = 0; i < all.length(); i++)
                if (all.optJSONObject(i).optLong("owner_id") == owner && all.optJSONObject(i).optLong("id") == id) return all.optJSONObject(i);
            return null;
        }
    }

    @Test
    public void ownPhotoIsLikedSavedLinkedAndDeleted() throws Exception {
        PhotoFeedFragment feed = view(1, 100, 2);
        ViewPager pager = feed.getView().findViewById(R.id.photos);
        View like = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.likeButton);
            if (Integer.valueOf(pager.getCurrentItem()).equals(button.getTag())) like = button;
        }
        like.performClick();
        assertTrue(Host.until(() -> String.valueOf(stored(1, 2).optJSONArray("likes")).equals("[1]"), 3000));

        menu(feed, R.id.save);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
        assertTrue(shadowOf(downloads.getRequest(0)).getUri().toString().startsWith(stub.url() + "/img/"));

        menu(feed, R.id.copyLink);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://vk.com/photo1_2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        menu(feed, R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> stored(1, 2) == null, 3000));
    }

    @Test
    public void tapHidesThePanelOnEveryBuiltPageInPlace() throws Exception {
        PhotoFeedFragment feed = view(1, 100, 2);
        ViewPager pager = feed.getView().findViewById(R.id.photos);
        Host.idle(500);
        assertTrue(pager.getChildCount() > 1);
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) pages.add(pager.getChildAt(i));

        feed.onPhotoTap(null, 0.5f, 0.5f);
        Host.idle(100);
        for (View page : pages) {
            assertSame(pager, page.getParent());
            assertEquals(View.GONE, page.findViewById(R.id.panel).getVisibility());
        }
    }

    @Test
    public void anotherUsersPhotoIsCopiedAndShared() throws Exception {
        PhotoFeedFragment feed = view(2, -7, 1);
        menu(feed, R.id.saveToAlbum);
        assertTrue(Host.until(() -> {
            synchronized (stub.store()) {
                JSONArray all = stub.store().optJSONArray("photos");
                return all.optJSONObject(all.length() - 1).optLong("owner_id") == 1;
            }
        }, 3000));

        menu(feed, R.id.send);
        Host.followIntents(controller);
        RecyclerView dialogs = shown().getView().findViewById(R.id.dataList);
        assertTrue(Host.until(() -> Host.texts(dialogs).toString().contains("Boris Ivanov"), 3000));
        Host.tap(dialogs, rowOnceShown(dialogs, "Boris Ivanov"));
        Host.followIntents(controller);
        assertTrue(shown() instanceof ChatFragment);
        RecyclerView attachments = shown().getView().findViewById(R.id.attachments);
        assertEquals(1, attachments.getAdapter().getItemCount());
    }
}
