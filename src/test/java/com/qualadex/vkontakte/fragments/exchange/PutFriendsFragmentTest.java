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
import apistub.ParseStub;

/** Job 63: a friend request to another user's ordered page pays the reward once a user; the daily limit locks the screen. */
public class PutFriendsFragmentTest extends ExchangeRun {
    /** An order of user vk for friends of user 5, who is neither a friend of the signed-in user nor asked yet. */
    private static String order(int vk) throws Exception {
        return ParseStub.master("POST", "classes/Order", new JSONObject().put("vk", vk).put("type", "friends")
                .put("userId", 5).put("required", 5).put("value", 5).put("price", 5)
                .put("canceled", 0).put("left", 0).put("ACL", new JSONObject())).getString("objectId");
    }

    @Test
    public void aFriendRequestIsPaidAndTheUserIsNotOfferedAgain() throws Exception {
        Exchange exchange = new Exchange();
        String first = order(2);
        order(3);
        PutFriendsFragment screen = exchange.openFromHub(R.string.put_friend, PutFriendsFragment.class);
        Exchange.until(() -> "50".equals(exchange.balance()) && "Daria Kuznetsova".contentEquals(screen.nameView.getText())
                && screen.actionButton.getVisibility() == View.VISIBLE && screen.photoView.getDrawable() != null);
        screen.actionButton.performClick();
        // the second order is for the same user: it is shown, but cannot be done again
        Exchange.until(() -> "53".equals(exchange.balance()) && screen.actionButton.getVisibility() == View.INVISIBLE);
        assertEquals(4, ParseStub.master("GET", "classes/Order/" + first, null).getInt("value"));
        synchronized (ExchangeProgram.api.store()) {
            JSONArray requests = ExchangeProgram.api.store().getJSONArray("requests");
            assertEquals("[1,5]", requests.getJSONArray(requests.length() - 1).toString());
        }
    }

    @Test
    public void theDailyLimitLocksTheScreen() throws Exception {
        Exchange exchange = new Exchange();
        order(2);
        for (int i = 0; i < 20; i++) OrderHistory.addOrder("friends", "100" + i);
        PutFriendsFragment screen = exchange.openFromHub(R.string.put_friend, PutFriendsFragment.class);
        Exchange.until(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.INVISIBLE, screen.actionButton.getVisibility());
    }
}
