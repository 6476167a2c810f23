package com.qualadex.vkontakte.attachment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.fragments.LikedFragment;
import com.qualadex.vkontakte.fragments.ServicePostFragment;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.OrderHistory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.Host;

/** The post menu: pin, delete (not for exchange reposts), copy link, who liked, publish a suggested post. */
@RunWith(RobolectricTestRunner.class)
public class PostBinderTest extends SignedIn {
    /** Opens the menu of the shown list's post that shows the text and clicks the item. */
    private void postMenu(String text, int item) throws Exception {
        RecyclerView list = shown().getView().findViewById(R.id.dataList);
        View row = null;
        for (int position = 0; row == null && position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            Host.idle(60);
            for (int i = 0; i < list.getChildCount(); i++)
                if (Host.texts(list.getChildAt(i)).contains(text)) row = list.getChildAt(i);
        }
        row.findViewById(R.id.postMenu).performClick();
        clickPopupItem(item);
        Host.idle(600);
    }

    /** Clicks the item of the popup menu that is showing, as a finger on its row would. */
    public static void clickPopupItem(int id) {
        android.widget.PopupWindow window = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = window.getContentView() instanceof ListView ? (ListView) window.getContentView()
                : (ListView) ((android.view.ViewGroup) window.getContentView()).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                list.performItemClick(null, i, 0);
                return;
            }
        throw new AssertionError("no item " + id + " in the menu");
    }

    private JSONObject post(long owner, long id) throws Exception {
        synchronized (stub.store()) {
            JSONArray posts = stub.store().getJSONArray("posts");
            for (int i = 0; i < posts.length(); i++) {
                JSONObject p = posts.getJSONObject(i);
                if (p.getLong("owner_id") == owner && p.getLong("id") == id) return new JSONObject(p.toString());
            }
        }
        return null;
    }

    @Test
    public void pinsAndDeletesOwnPost() throws Exception {
        postMenu("Hello from my wall", R.id.pin);
        assertTrue(Host.until(() -> post(1, 1).optInt("is_pinned") == 1, 5000));
        postMenu("Hello from my wall", R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> post(1, 1) == null, 5000));
    }

    @Test
    public void exchangeRepostIsNotDeleted() throws Exception {
        OrderHistory.addOrder("reposts", "-10_1");
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        postMenu("Club meeting on Friday", R.id.delete);
        assertTrue(Host.texts(ShadowToast.getLatestToast().getView()).contains(activity.getString(R.string.blocked_by_likes_exchange)));
        assertTrue(ShadowDialog.getLatestDialog() == before);
        assertFalse(post(1, 3) == null);
    }

    @Test
    public void copiesLinkAndShowsWhoLiked() throws Exception {
        postMenu("Hello from my wall", R.id.copyLink);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith("wall1_1"));
        postMenu("Hello from my wall", R.id.liked);
        Host.followIntents(controller);
        assertTrue(shown() instanceof LikedFragment);
        assertTrue(Host.until(() -> Host.texts(shown().getView()).contains("Boris Ivanov"), 5000));
    }

    @Test
    public void whoLikedAFriendsPostOnMyWallListsItsLikers() throws Exception {
        synchronized (stub.store()) {
            stub.store().getJSONArray("posts").getJSONObject(1).put("likes", new JSONArray().put(3));
        }
        postMenu("Happy to see you here!", R.id.liked);
        Host.followIntents(controller);
        assertTrue(Host.until(() -> Host.texts(shown().getView()).contains("Vera Smirnova"), 5000));
    }

    @Test
    public void publishesSuggestedPostFromTheGroupPage() throws Exception {
        Navigator.openGroup(-10);
        Host.followIntents(controller);
        shown().getView().findViewById(R.id.suggest).performClick();
        Host.followIntents(controller);
        assertTrue(shown() instanceof ServicePostFragment);
        postMenu("Shall we meet on Saturday?", R.id.publish);
        assertTrue(Host.until(() -> "post".equals(post(-10, 2).optString("post_type", "post")), 5000));
    }
}
