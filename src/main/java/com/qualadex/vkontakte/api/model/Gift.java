package com.qualadex.vkontakte.api.model;

import org.json.JSONObject;

public class Gift extends Attachment {
    public String thumbUrl;

    public Gift(JSONObject json) {
        super(json);
        type = "gift";
        load(json);
    }

    private void load(JSONObject json) {
        // Empty string, not null, when the 256 thumbnail is absent.
        thumbUrl = json.optString("thumb_256");
    }
}
