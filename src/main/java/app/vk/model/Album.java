/*
 * Parses a photo album attachment: its metadata, an optional thumbnail Photo, and a table of cover
 * image URLs keyed by width that getSrc uses to pick a picture for a requested size.
 */
package app.vk.model;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONObject;

public class Album extends Attachment {
    public long ownerId;
    public String title;
    public String description;
    public long created;
    public long updated;
    public int size;
    public boolean canUpload;
    public String privacyView;
    public Photo thumb;
    public String thumbSrc;
    public long thumbId;

    public SparseArray<String> sizes;

    public Album(JSONObject json) {
        super(json);
        type = "album";
        readId(json);
    }

    private void readId(JSONObject json) {
        thumbId = json.optLong("thumb_id");
        ownerId = json.optLong("owner_id");
        title = json.optString("title");
        description = json.optString("description");
        created = json.optLong("created");
        updated = json.optLong("updated");
        size = json.optInt("size");
        canUpload = getBoolean(json, "can_upload");
        privacyView = json.optString("privacy_view");
        thumbSrc = json.optString("thumb_src");

        // sizes stays null when the JSON has no "sizes" array, which makes getSrc fall back to
        // thumbSrc. If a width appears twice, the later URL replaces the earlier one.
        JSONArray array = json.optJSONArray("sizes");
        if (array != null) {
            sizes = new SparseArray<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj != null) {
                    int size = obj.optInt("width");
                    String src = obj.optString("src");
                    sizes.put(size, src);
                }
            }
        }

        JSONObject thumbObject = json.optJSONObject("thumb");
        if (thumbObject != null)
            thumb = new Photo(thumbObject);
    }

    /**
     * SparseArray iterates keys in ascending order, so this returns the smallest width at least
     * iconSize, or the widest one if none is big enough. With widths 75, 130 and 604, an iconSize
     * of 100 gives the 130 URL and 1000 gives the 604 URL. An empty table gives null.
     */
    public String getSrc(int iconSize) {
        if (sizes == null)
            return thumbSrc;

        String result = null;
        for (int i = 0; i < sizes.size(); i++) {
            int size = sizes.keyAt(i);
            result = sizes.valueAt(i);
            if (size >= iconSize)
                break;
        }
        return result;
    }
}
