package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.attachment.StickerStore;
import com.qualadex.vkontakte.util.Navigator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import apistub.Host;

/** Comments of a post, a photo and a board topic: list, add, like, reply, sticker, delete, spam-delete. */
@RunWith(RobolectricTestRunner.class)
public class CommentsFragmentTest extends SignedIn {
    private CommentsFragment open(String type, long owner, long object) throws Exception {
        Navigator.openCommentsWithoutObject(type, owner, object, true, null);
        Host.followIntents(controller);
        Fragment shown = shown();
        assertTrue(String.valueOf(shown), shown instanceof CommentsFragment);
        return (CommentsFragment) shown;
    }

    /** taps the comment's text and picks the entry of the dialog it opens */
    static void choose(RecyclerView list, String text, String entry) throws Exception {
        choose(list, rowOnceShown(list, text), entry);
    }

    static void choose(RecyclerView list, View row, String entry) throws Exception {
        View textView = row.findViewById(R.id.commentText);
        int[] at = new int[2], origin = new int[2];
        textView.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + textView.getWidth() / 2f, y = at[1] - origin[1] + textView.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle(100);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (entry.equals(items.getAdapter().getItem(i))) {
                items.performItemClick(null, i, 0);
                Host.idle(600);
                return;
            }
        throw new AssertionError(entry + " not offered");
    }

    private JSONObject stored(String list, String text) {
        synchronized (stub.store()) {
            JSONArray all = stub.store().optJSONArray(list);
            for (int i = 0; i < all.length(); i++)
                if (text.equals(all.optJSONObject(i).optString("text"))) return all.optJSONObject(i);
            return null;
        }
    }

    private void send(CommentsFragment page, String list, String text, String expected) throws Exception {
        ((EditText) page.getView().findViewById(R.id.text)).setText(text);
        page.getView().findViewById(R.id.send).performClick();
        assertTrue(Host.until(() -> stored(list, expected) != null, 3000));
    }

    @Test
    public void postCommentsListAddLikeReplyAndDelete() throws Exception {
        CommentsFragment page = open("post", 1, 1);
        RecyclerView list = page.getView().findViewById(R.id.comments);
        rowOnceShown(list, "Nice!");

        rowOnceShown(list, "Nice!").findViewById(R.id.likeButton).performClick();
        assertTrue(Host.until(() -> String.valueOf(stored("comments", "Nice!").optJSONArray("likes")).contains("1"), 3000));

        choose(list, "Nice!", activity.getString(R.string.action_reply));
        EditText text = page.getView().findViewById(R.id.text);
        assertTrue(text.getText().toString().startsWith("Boris Ivanov, "));
        send(page, "comments", text.getText() + "thanks", "[id2|Boris Ivanov], thanks");
        rowOnceShown(list, "Boris Ivanov, thanks");

        choose(list, "Boris Ivanov, thanks", activity.getString(R.string.action_delete));
        assertTrue(Host.until(() -> stored("comments", "[id2|Boris Ivanov], thanks") == null, 3000));
        assertTrue(Host.until(() -> !Host.texts(list).contains("Boris Ivanov, thanks"), 3000));
    }

    @Test
    public void photoAndTopicCommentsAddStickerAndSpamDelete() throws Exception {
        CommentsFragment page = open("photo", 2, 1);
        rowOnceShown(page.getView().findViewById(R.id.comments), "Lovely view");
        send(page, "photo_comments", "Great shot", "Great shot");
        assertEquals(1, stored("photo_comments", "Great shot").getLong("photo_id"));
        rowOnceShown(page.getView().findViewById(R.id.comments), "Great shot");

        page = open("topic", -10, 1);
        RecyclerView list = page.getView().findViewById(R.id.comments);
        rowOnceShown(list, "Our first lesson");
        // the program loads the sticker packs when a chat opens
        StickerStore.loadPacks();
        assertTrue(Host.until(() -> !StickerStore.getPacks().isEmpty(), 3000));
        // the recent page answers first, so that the picker it then closes has no request open
        StickerStore.selectedPack = null;
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        page.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.attachSticker));
        RecyclerView[] pack = new RecyclerView[1];
        assertTrue(Host.until(() -> {
            Fragment picker = activity.getSupportFragmentManager().findFragmentByTag("Stickers");
            if (picker != null) for (Fragment f : picker.getChildFragmentManager().getFragments())
                if (((StickerPackFragment) f).recyclerView != null && ((StickerPackFragment) f).recyclerView.getChildCount() > 1) pack[0] = ((StickerPackFragment) f).recyclerView;
            return pack[0] != null && StickerStore.selectedPack != null;
        }, 8000));
        int before = list.getAdapter().getItemCount();
        Host.tap(pack[0], pack[0].getChildAt(1));
        JSONObject[] sticker = new JSONObject[1];
        assertTrue(Host.until(() -> (sticker[0] = stored("topic_comments", "")) != null, 5000));
        assertEquals("sticker", sticker[0].getJSONArray("attachments").getJSONObject(0).getString("type"));

        assertTrue(Host.until(() -> list.getAdapter().getItemCount() == before + 1, 3000));
        choose(list, list.findViewHolderForAdapterPosition(0).itemView, activity.getString(R.string.action_spam));
        assertTrue(Host.until(() -> stored("topic_comments", "") == null, 3000));
        assertTrue(Host.until(() -> list.getAdapter().getItemCount() == before, 3000));
    }
}
