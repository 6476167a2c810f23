package com.qualadex.vkontakte.fragments.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.android.vending.billing.IInAppBillingService;
import com.qualadex.vkontakte.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import apistub.Host;
import apistub.ParseStub;

/** Job 66: the billing stand-in answers unpaid, so a purchase ends in an error; a paid one is verified, credited and consumed. */
public class PurchaseCoinsFragmentTest extends ExchangeRun {
    private static PurchaseCoinsFragment open(Exchange exchange) throws Exception {
        PurchaseCoinsFragment screen = exchange.openFromHub(R.string.purchase_coins, PurchaseCoinsFragment.class);
        Exchange.until(() -> "50".equals(exchange.balance()) && screen.purchaseButton.isEnabled());
        return screen;
    }

    @Test
    public void anUnpaidPurchaseEndsInAnError() throws Exception {
        Exchange exchange = new Exchange();
        PurchaseCoinsFragment screen = open(exchange);
        // the two packs are labelled from the store's listing and the coins in the backend's config
        Exchange.until(() -> "250 coins for 199 \u20bd".equals(screen.price2Button.getText().toString()));
        assertEquals("100 coins for 99 \u20bd", screen.price1Button.getText().toString());
        screen.purchaseButton.performClick();
        Exchange.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Purchase cancelled"));
        assertEquals("50", exchange.balance());
    }

    /** The test's billing service, paid: the bought products stay owned until consumed. */
    @Implements(IInAppBillingService.Unpaid.class)
    public static class PaidBilling {
        static final List<String> owned = new ArrayList<>();
        static final List<String> consumed = new ArrayList<>();

        static String purchase(String sku, String token) throws Exception {
            return new JSONObject().put("productId", sku).put("purchaseToken", token).toString();
        }

        @Implementation
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Implementation
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = new Bundle();
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned));
            return answer;
        }

        @Implementation
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws Exception {
            consumed.add(purchaseToken);
            return IInAppBillingService.RESULT_OK;
        }
    }

    @Test
    @Config(shadows = PaidBilling.class, instrumentedPackages = "com.android.vending.billing")
    public void aPaidPurchaseIsCreditedAndConsumed() throws Exception {
        ParseStub.master("POST", "classes/Payment", new JSONObject().put("token", "paid-1")
                .put("productId", "com.qualadex.vkontakte.r99").put("used", false).put("ACL", new JSONObject()));
        // a purchase the backend never saw, left in the inventory, is consumed without coins
        PaidBilling.owned.add(PaidBilling.purchase("com.qualadex.vkontakte.r199", "unknown"));
        Exchange exchange = new Exchange();
        PurchaseCoinsFragment screen = open(exchange);
        Exchange.until(() -> PaidBilling.consumed.contains("unknown"));
        assertEquals("50", exchange.balance());

        screen.purchaseButton.performClick();
        Intent paid = new Intent().putExtra("RESPONSE_CODE", IInAppBillingService.RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", PaidBilling.purchase("com.qualadex.vkontakte.r99", "paid-1"));
        shadowOf(exchange.activity).callOnActivityResult(10001, Activity.RESULT_OK, paid);
        Exchange.until(() -> "150".equals(exchange.balance()) && PaidBilling.consumed.contains("paid-1"));
        assertTrue(ParseStub.master("GET", "classes/Payment", null).getJSONArray("results").getJSONObject(0).getBoolean("used"));
    }
}
