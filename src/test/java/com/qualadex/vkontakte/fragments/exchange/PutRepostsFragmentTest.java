package com.qualadex.vkontakte.fragments.exchange;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.util.OrderHistory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import apistub.ExchangeProgram;
import apistub.Host;
import apistub.ParseStub;

/** Job 62: reposting another user's ordered post pays the reward once a post; the daily limit locks the screen. */
public class PutRepostsFragmentTest extends ExchangeRun {
    /** An order of user vk for reposts of user 3's post 1. */
    private static String order(int vk) throws Exception {
        return ParseStub.master("POST", "classes/Order", new JSONObject().put("vk", vk).put("type", "reposts")
                .put("ownerId", 3).put("postId", 1).put("required", 5).put("value", 5).put("price", 3)
                .put("canceled", 0).put("left", 0).put("ACL", new JSONObject())).getString("objectId");
    }

    @Test
    public void aRepostIsPaidAndThePostIsNotOfferedAgain() throws Exception {
        Exchange exchange = new Exchange();
        String first = order(3);
        order(2);
        PutRepostsFragment screen = exchange.openFromHub(R.string.put_repost, PutRepostsFragment.class);
        Exchange.until(() -> "50".equals(exchange.balance()) && Host.texts(screen.postView).contains("Reading a new book")
                && screen.shareButton.getVisibility() == View.VISIBLE);
        screen.shareButton.performClick();
        // the second order is for the same post: it is shown, but cannot be done again
        Exchange.until(() -> "52".equals(exchange.balance()) && screen.shareButton.getVisibility() == View.INVISIBLE);
        assertEquals(4, ParseStub.master("GET", "classes/Order/" + first, null).getInt("value"));
        synchronized (ExchangeProgram.api.store()) {
            JSONArray posts = ExchangeProgram.api.store().getJSONArray("posts");
            JSONObject repost = posts.getJSONObject(posts.length() - 1);
            assertEquals(1, repost.getLong("owner_id"));
            assertEquals("3_1", repost.getString("copy_of"));
        }
    }

    @Test
    public void theDailyLimitLocksTheScreen() throws Exception {
        Exchange exchange = new Exchange();
        order(3);
        for (int i = 0; i < 20; i++) OrderHistory.addOrder("reposts", "2_" + i);
        PutRepostsFragment screen = exchange.openFromHub(R.string.put_repost, PutRepostsFragment.class);
        Exchange.until(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.INVISIBLE, screen.shareButton.getVisibility());
    }
}
