package com.qualadex.vkontakte.fragments.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.util.OrderHistory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import apistub.Host;
import apistub.ParseStub;

/** Job 61: liking another user's ordered photo pays the reward once; the hourly limit locks the screen. */
public class PutLikesFragmentTest extends ExchangeRun {
    private String orderId;

    private Exchange exchangeWithAnOrder() throws Exception {
        Exchange exchange = new Exchange();
        orderId = ParseStub.master("POST", "classes/Order", new JSONObject().put("vk", 2).put("type", "likes")
                .put("ownerId", 2).put("photoId", 2).put("required", 10).put("value", 10).put("price", 2)
                .put("canceled", 0).put("left", 0).put("ACL", new JSONObject())).getString("objectId");
        return exchange;
    }

    @Test
    public void aLikeIsPaidAndRemembered() throws Exception {
        Exchange exchange = exchangeWithAnOrder();
        PutLikesFragment screen = exchange.openFromHub(R.string.put_likes_to_photo, PutLikesFragment.class);
        Exchange.until(() -> "50".equals(exchange.balance()) && screen.likeButton.getVisibility() == View.VISIBLE);
        screen.likeButton.performClick();
        Exchange.until(() -> "51".equals(exchange.balance()));
        assertTrue(OrderHistory.containsOrder("likes", orderId));
        assertEquals(9, ParseStub.master("GET", "classes/Order/" + orderId, null).getInt("value"));
    }

    @Test
    public void theHourlyLimitLocksTheScreen() throws Exception {
        Exchange exchange = exchangeWithAnOrder();
        for (int i = 0; i < 30; i++) OrderHistory.addOrder("likes", "earlier" + i);
        exchange.openFromHub(R.string.put_likes_to_photo, PutLikesFragment.class);
        Exchange.until(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.INVISIBLE, ((PutLikesFragment) exchange.shown()).likeButton.getVisibility());
        // the lock closes with the screen
        Dialog lock = ShadowDialog.getLatestDialog();
        exchange.controller.pause().stop().destroy();
        assertFalse(lock.isShowing());
    }

    @Test
    public void withNoOrdersTheBackendIsAskedAgainOnlyOnce() throws Exception {
        Exchange exchange = new Exchange();
        exchange.openFromHub(R.string.put_likes_to_photo, PutLikesFragment.class);
        Host.idle(3000);
        // each load shows the screen's progress dialog once
        Dialog progress = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) progress = d;
        int loads = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d == progress) loads++;
        assertEquals(2, loads);
    }
}
