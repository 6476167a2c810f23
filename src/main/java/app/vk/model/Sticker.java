/*
 * Sticker attachment holding a product id and a sticker id. Its image URL is built from the
 * sticker id, and its aspect ratio is always 1.
 */
package app.vk.model;

import java.util.Locale;

import org.json.JSONObject;

public class Sticker extends Attachment {
    public long productId;
    public long stickerId;

    public Sticker(JSONObject json)
    {
        super(json);
        type = "sticker";
        readId(json);
    }

    private void readId(JSONObject json) {
        productId = json.optLong("product_id");
        stickerId = json.optLong("sticker_id");
    }

    public String getUrl() {
        // Locale.US keeps the digits of the id in ASCII.
        return String.format(Locale.US, "https://vk.com/sticker/1-%d-512", stickerId);
    }

    public float getAspectRatio() {
        return 1;
    }
}
