package com.qualadex.vkontakte.api.model;

import org.json.JSONObject;

/**
 * Country entry; id comes from ApiObject, and title is empty when absent.
 */
public class CountryItem extends ApiObject {

    public String title;

    public CountryItem(JSONObject json) {
        super(json);
        parse(json);
    }

    private void parse(JSONObject json) {
        title = json.optString("title");
    }
}
