package com.qualadex.vkontakte.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product bought and not yet consumed, as the billing service reports it.
 */
public class Purchase {
    private final String productId;
    private final String token;

    public Purchase(String purchaseData) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        productId = json.optString("productId");
        token = json.optString("purchaseToken");
    }

    public String getProductId() {
        return productId;
    }

    public String getToken() {
        return token;
    }
}
