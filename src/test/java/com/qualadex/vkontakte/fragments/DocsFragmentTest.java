package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.util.Navigator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import apistub.Host;

/** The documents list: open (download), delete, and pick one for a comment. */
@RunWith(RobolectricTestRunner.class)
public class DocsFragmentTest extends SignedIn {
    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void documentOpensAsADownloadFromTheStandInAndIsDeleted() throws Exception {
        Navigator.openDocs(Session.getUserId(), false);
        Host.followIntents(controller);
        RecyclerView list = shown().getView().findViewById(R.id.dataList);
        Host.tap(list, rowOnceShown(list, "notes.txt"));
        ShadowDownloadManager downloads = shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        assertEquals(stub.url() + "/doc/1_1", shadowOf(downloads.getRequest(0)).getUri().toString());

        View scan = rowOnceShown(list, "scan.png");
        float x = scan.getLeft() + scan.getWidth() / 2f, y = scan.getTop() + scan.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        Host.idle(800);
        list.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(null, 1, 0);
        assertTrue(Host.until(() -> {
            synchronized (stub.store()) {
                return !stub.store().optJSONArray("docs").toString().contains("scan.png") && !Host.texts(list).contains("scan.png");
            }
        }, 3000));
    }

    @Test
    public void pickedDocumentIsAttachedToAComment() throws Exception {
        Navigator.openCommentsWithoutObject("post", 1, 1, true, null);
        Host.followIntents(controller);
        CommentsFragment comments = (CommentsFragment) shown();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        comments.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.attachDocFromMyDocs));
        Host.followIntents(controller);
        RecyclerView list = shown().getView().findViewById(R.id.dataList);
        Host.tap(list, rowOnceShown(list, "notes.txt"));
        assertTrue(Host.until(() -> shown() instanceof CommentsFragment, 3000));
        RecyclerView attachments = shown().getView().findViewById(R.id.attachments);
        assertEquals(View.VISIBLE, attachments.getVisibility());
        assertEquals(1, attachments.getAdapter().getItemCount());
    }
}
