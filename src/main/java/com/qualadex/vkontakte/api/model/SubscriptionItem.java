package com.qualadex.vkontakte.api.model;

import org.json.JSONObject;

public class SubscriptionItem extends ApiObject {
    public String name;
    public String photo100;

    public SubscriptionItem(JSONObject json) {
        super(json);
        parse(json);
    }

    private void parse(JSONObject json) {
        String type = json.optString("type");
        if ("page".equals(type)) {
            // Communities get a negated id, matching Group; a profile keeps its id, and other
            // types leave name null.
            id = -id;
            name = json.optString("name");
        } else if ("profile".equals(type)) {
            // Missing parts read as empty, so a lone first name ends with a space.
            name = json.optString("first_name") + " " + json.optString("last_name");
        }
        photo100 = json.optString("photo_100");
    }
}
