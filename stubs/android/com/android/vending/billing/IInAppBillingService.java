/*
 * Stand-in for Google Play's in-app billing service (version 3 of its interface), which the Play
 * Store app provides and this machine lacks. It answers unpaid: it lists the asked products that
 * its own small catalogue holds, the user owns none, and every purchase flow ends at once without
 * payment, as cancelled.
 */
package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public interface IInAppBillingService {
    int RESULT_OK = 0;
    int RESULT_USER_CANCELED = 1;
    int RESULT_ITEM_NOT_OWNED = 8;

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * skusBundle holds the product ids under ITEM_ID_LIST; the answer has RESPONSE_CODE and, one
     * JSON object a product, DETAILS_LIST.
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /**
     * On RESPONSE_CODE 0 the answer holds the BUY_INTENT to start for a result.
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /**
     * The owned products: INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST, continued by
     * INAPP_CONTINUATION_TOKEN.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /**
     * Where the Play Store's service would be bound, the stand-in is made here.
     */
    static IInAppBillingService bind(Context context) {
        return new Unpaid();
    }

    final class Unpaid implements IInAppBillingService {
        /** The products on sale: id, title and price as the store formats it. */
        private static final String[][] CATALOGUE = {
                {"com.qualadex.vkontakte.r99", "Coin pack", "99,00 \u20bd"},
                {"com.qualadex.vkontakte.r199", "Large coin pack", "199,00 \u20bd"},
        };

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return RESULT_OK;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
                for (String[] product : CATALOGUE)
                    if (product[0].equals(sku))
                        try {
                            details.add(new JSONObject().put("productId", sku).put("type", type)
                                    .put("title", product[1]).put("price", product[2]).toString());
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return RESULT_ITEM_NOT_OWNED;
        }
    }
}
