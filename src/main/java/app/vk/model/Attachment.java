/*
 * Base type for attachments. fromJson picks the subclass from the item's "type" and parses the
 * nested object stored under the matching key. joinAttachments concatenates each attachment's
 * string form. Subclasses set type themselves and supply toAttachmentString.
 */
package app.vk.model;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base attachment class
 */
public class Attachment extends ApiObject {
    public String type;

    public Attachment(JSONObject json) {
        super(json);
        readId(json);
    }

    public static Attachment fromJson(JSONObject jsonItem) {
        String type = jsonItem.optString("type");
        try {
            // "posted_photo" also reads the nested "photo" object. An unknown type returns null. A
            // missing nested object makes getJSONObject throw JSONException, which is caught
            // below, so the caller also gets null.
            if ("photo".equals(type) || "posted_photo".equals(type))
                return new Photo(jsonItem.getJSONObject("photo"));
            else if ("video".equals(type))
                return new VideoAttachment(jsonItem.getJSONObject("video"));
            else if ("album".equals(type))
                return new Album(jsonItem.getJSONObject("album"));
            else if ("link".equals(type))
                return new Link(jsonItem.getJSONObject("link"));
            else if ("wall".equals(type))
                return new Post2(jsonItem.getJSONObject("wall"));
            else if ("wall_ads".equals(type))
                return new Post2(jsonItem.getJSONObject("wall_ads"), "wall_ads");
            else if ("gift".equals(type))
                return new Gift(jsonItem.getJSONObject("gift"));
            else if ("doc".equals(type))
                return new Document(jsonItem.getJSONObject("doc"));
            else if ("sticker".equals(type))
                return new Sticker(jsonItem.getJSONObject("sticker"));
            else if ("audio".equals(type))
                return new Audio(jsonItem.getJSONObject("audio"));
            else if ("audio_message".equals(type))
                return new AudioMessage(jsonItem.getJSONObject("audio_message"));
            else if ("page".equals(type))
                return new WikiPage(jsonItem.getJSONObject("page"));
            else if ("poll".equals(type))
                return new Poll(jsonItem.getJSONObject("poll"));
            else
                return null;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void readId(JSONObject json) {

    }

    /**
     * The base version always throws, so every attachment passed to joinAttachments must be a
     * subclass that overrides this method.
     */
    public String toAttachmentString() {
        throw new UnsupportedOperationException("getAttachmentString not supported in " + type);
    }

    /**
     * Returns null for a null or empty list. Otherwise joins the non-empty strings with commas, so
     * "audio5_7" and "audio5_8" give "audio5_7,audio5_8", and a list whose strings are all empty
     * gives "".
     */
    public static String joinAttachments(List<Attachment> attachments) {
        if (attachments == null || attachments.isEmpty())
            return null;

        StringBuilder sb = new StringBuilder();
        for(Attachment att : attachments) {
            String s = att.toAttachmentString();
            if (TextUtils.isEmpty(s))
                continue;

            if (sb.length() > 0)
                sb.append(',');
            sb.append(s);
        }

        return sb.toString();
    }
}
