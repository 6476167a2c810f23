/*
 * Builds the two ad feedback requests, each sending the caller's ad_data string with one fixed
 * extra value: object_type "ad" for hiding, reason "other" for reporting.
 */
package com.qualadex.vkontakte.api.methods;

import com.qualadex.vkontakte.api.ApiParams;
import com.qualadex.vkontakte.api.ApiRequest;

public class AdsintMethods {

    public static ApiRequest hideAd(String data) {
        ApiParams ap = new ApiParams();
        ap.put("ad_data", data);
        ap.put("object_type", "ad");
        return new ApiRequest("adsint.hideAd", ap);
    }

    public static ApiRequest reportAd(String data) {
        ApiParams ap = new ApiParams();
        ap.put("ad_data", data);
        ap.put("reason", "other");
        return new ApiRequest("adsint.reportAd", ap);
    }

}
