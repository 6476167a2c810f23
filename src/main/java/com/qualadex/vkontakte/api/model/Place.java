package com.qualadex.vkontakte.api.model;

import org.json.JSONObject;

public class Place extends ApiObject {
    public Place(JSONObject o) {
        super(o);
        parse(o);
    }


    /**
     * These values go only into locals, so a Place keeps only what ApiObject parses from the same
     * object.
     */
    private void parse(JSONObject o) {
        String title = o.optString("title");
        double latitude = o.optDouble("latitude");
        double longitude = o.optDouble("longitude");
        int checkins = o.optInt("checkins");
        long country = o.optLong("country");
        long city = o.optLong("city");
        String address = o.optString("address");

    }
}
