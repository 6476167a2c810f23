/*
 * Wraps a gift attachment, storing only the thumb_256 image URL and setting its type to "gift".
 */
package app.vk.model;

import org.json.JSONObject;

public class Gift extends Attachment {
    public String thumbUrl;

    public Gift(JSONObject v) {
        super(v);
        type = "gift";
        readId(v);
    }

    private void readId(JSONObject v) {
        thumbUrl = v.optString("thumb_256");
    }
}
