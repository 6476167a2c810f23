package com.qualadex.vkontakte.api.model;

import org.json.JSONObject;

/**
 * City entry; id comes from ApiObject. area and region are empty when absent.
 */
public class CityItem extends ApiObject {

    public String title;
    public String area;
    public String region;

    public CityItem(JSONObject json) {
        super(json);
        parse(json);
    }

    private void parse(JSONObject json) {
        title = json.optString("title");
        area = json.optString("area");
        region = json.optString("region");
    }
}
