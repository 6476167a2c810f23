package com.qualadex.vkontakte.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product on sale, with its price formatted in the buyer's currency.
 */
public class ProductDetails {
    private final String sku;
    private final String price;

    public ProductDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        price = o.optString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
