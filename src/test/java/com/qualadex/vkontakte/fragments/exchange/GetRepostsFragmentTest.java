package com.qualadex.vkontakte.fragments.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.attachment.PostBinderTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import apistub.Host;
import apistub.ParseStub;

/** Job 59: the own post's menu opens the reposts order for that post; too few is refused, enough is placed and paid. */
public class GetRepostsFragmentTest extends ExchangeRun {
    private static View post(RecyclerView wall, String text) {
        for (int i = 0; i < wall.getChildCount(); i++)
            if (Host.texts(wall.getChildAt(i)).contains(text)) return wall.getChildAt(i);
        return null;
    }

    @Test
    public void anOrderForThePostIsPlacedFromItsMenu() throws Exception {
        Exchange exchange = new Exchange();
        RecyclerView wall = exchange.shown().getView().findViewById(R.id.dataList);
        Exchange.until(() -> post(wall, "Hello from my wall") != null);
        post(wall, "Hello from my wall").findViewById(R.id.postMenu).performClick();
        PostBinderTest.clickPopupItem(R.id.getReposts);
        Exchange.until(() -> {
            exchange.follow();
            return exchange.shown() instanceof GetRepostsFragment;
        });
        GetRepostsFragment screen = (GetRepostsFragment) exchange.shown();
        Exchange.until(() -> "50".equals(exchange.balance()) && screen.countSeekBar.getMax() == 16);

        screen.countSeekBar.setProgress(4);
        screen.actionButton.performClick();
        Host.idle(500);
        assertTrue(Host.texts(ShadowToast.getLatestToast().getView()).contains(exchange.activity.getString(R.string.min_reposts, 5)));
        assertEquals(0, ParseStub.master("GET", "classes/Order", null).getJSONArray("results").length());

        screen.countSeekBar.setProgress(5);
        screen.actionButton.performClick();
        Exchange.until(() -> "35".equals(exchange.balance()));
        JSONArray orders = ParseStub.master("GET", "classes/Order", null).getJSONArray("results");
        JSONObject order = orders.getJSONObject(0);
        assertEquals("reposts", order.getString("type"));
        assertEquals(1, order.getLong("ownerId"));
        assertEquals(1, order.getLong("postId"));
        assertEquals(5, order.getInt("value"));
    }
}
