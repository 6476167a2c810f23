/*
 * Builds the two ad-feedback requests; both forward the caller's ad_data string unchanged and fix
 * the rest, object_type "ad" for hiding and reason "other" for reporting.
 */
package api.requests;

import app.vk.api.ApiParams;
import app.vk.api.ApiRequest;

public class AdsRequests {
    public static ApiRequest hideAd(String str) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("ad_data", str);
        apiParams.put("object_type", "ad");
        return new ApiRequest("adsint.hideAd", apiParams);
    }

    public static ApiRequest reportAd(String str) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("ad_data", str);
        apiParams.put("reason", "other");
        return new ApiRequest("adsint.reportAd", apiParams);
    }
}
