package com.qualadex.vkontakte.fragments.exchange;

import static org.junit.Assert.assertEquals;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.Session;

import org.json.JSONObject;
import org.junit.Test;

import apistub.ParseStub;

/** Job 60: an order for friends on the user's page is placed and paid from the balance. */
public class GetFriendsFragmentTest extends ExchangeRun {
    @Test
    public void anOrderIsPlacedAndPaid() throws Exception {
        Exchange exchange = new Exchange();
        GetFriendsFragment screen = exchange.openFromHub(R.string.get_friends_on_page, GetFriendsFragment.class);
        Exchange.until(() -> screen.countSeekBar.getMax() == 10);
        screen.countSeekBar.setProgress(5);
        screen.actionButton.performClick();
        Exchange.until(() -> "25".equals(exchange.balance()));
        JSONObject order = ParseStub.master("GET", "classes/Order", null).getJSONArray("results").getJSONObject(0);
        assertEquals("friends", order.getString("type"));
        assertEquals(Session.getUserId(), order.getLong("userId"));
        assertEquals(5, order.getInt("value"));
    }
}
