package com.qualadex.vkontakte.fragments.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualadex.vkontakte.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import apistub.Host;
import apistub.ParseStub;

/** Job 58: likes are ordered for the profile photo the screen loads; too few is refused, enough is placed and paid. */
public class GetLikesFragmentTest extends ExchangeRun {
    @Test
    public void anOrderForTheProfilePhotoIsPlacedAndPaid() throws Exception {
        Exchange exchange = new Exchange();
        GetLikesFragment screen = exchange.openFromHub(R.string.get_likes_on_photo, GetLikesFragment.class);
        Exchange.until(() -> "50".equals(exchange.balance()) && screen.countSeekBar.getMax() == 25);

        screen.countSeekBar.setProgress(9);
        screen.actionButton.performClick();
        Host.idle(500);
        assertTrue(Host.texts(ShadowToast.getLatestToast().getView()).contains(exchange.activity.getString(R.string.min_likes, 10)));
        assertEquals(0, ParseStub.master("GET", "classes/Order", null).getJSONArray("results").length());

        screen.countSeekBar.setProgress(10);
        screen.actionButton.performClick();
        Exchange.until(() -> "30".equals(exchange.balance()));
        JSONArray orders = ParseStub.master("GET", "classes/Order", null).getJSONArray("results");
        JSONObject order = orders.getJSONObject(0);
        assertEquals("likes", order.getString("type"));
        assertEquals(1, order.getLong("ownerId"));
        assertEquals(1, order.getLong("photoId"));
        assertEquals(10, order.getInt("value"));
    }
}
