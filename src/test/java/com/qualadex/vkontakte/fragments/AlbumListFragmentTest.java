package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.Photo;
import com.qualadex.vkontakte.util.Navigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import apistub.Host;

/** The albums list: own albums, a new album, and picking a photo from an album for a comment. */
@RunWith(RobolectricTestRunner.class)
public class AlbumListFragmentTest extends SignedIn {
    @Test
    public void createdAlbumIsStoredAndListed() throws Exception {
        Navigator.openAlbums(Session.getUserId(), false, true);
        Host.followIntents(controller);
        RecyclerView list = shown().getView().findViewById(R.id.dataList);
        rowOnceShown(list, "Summer");
        shown().getView().findViewById(R.id.actionButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.title)).setText("Winter");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> Host.texts(list).contains("Winter"), 3000));
        synchronized (stub.store()) {
            assertTrue(stub.store().getJSONArray("albums").toString().contains("\"Winter\""));
        }
    }

    @Test
    public void photoPickedFromAnAlbumIsAttachedToAComment() throws Exception {
        Navigator.openCommentsWithoutObject("post", 1, 1, true, null);
        Host.followIntents(controller);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        shown().onOptionsItemSelected(toolbar.getMenu().findItem(R.id.attachPhotoFromAlbum));
        Host.followIntents(controller);
        RecyclerView albums = shown().getView().findViewById(R.id.dataList);
        Host.tap(albums, rowOnceShown(albums, "Summer"));
        Host.followIntents(controller);
        assertTrue(shown() instanceof AlbumFragment);
        RecyclerView photos = shown().getView().findViewById(R.id.dataList);
        assertTrue(Host.until(() -> photos.getChildCount() > 1, 3000));
        Photo picked = null;
        for (int i = 0; picked == null; i++)
            if (photos.getChildAt(i).getTag() instanceof Photo) picked = (Photo) photos.getChildAt(i).getTag();
        for (int i = 0; i < photos.getChildCount(); i++)
            if (photos.getChildAt(i).getTag() == picked) Host.tap(photos, photos.getChildAt(i));
        assertTrue(Host.until(() -> shown() instanceof CommentsFragment, 3000));
        RecyclerView attachments = shown().getView().findViewById(R.id.attachments);
        assertEquals(1, attachments.getAdapter().getItemCount());
    }
}
