/*
 * Photo album attachment read from JSON. It keeps the owner, title, photo count, view privacy and
 * thumbnail, plus a width-to-URL table of thumbnail sizes that getSizeUrl searches for the
 * narrowest size at least as wide as requested.
 */
package com.qualadex.vkontakte.api.model;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONObject;

public class Album extends Attachment {
    public long ownerId;
    public String title;
    public int size;
    public String privacyView;

    public SparseArray<String> sizes;
    public String thumbUrl;
    public Photo thumb;

    public Album(JSONObject jsonObject){
        super(jsonObject);
        type = "album";
        load(jsonObject);
    }

    private void load(JSONObject jsonObject){
        long thumb_id = jsonObject.optLong("thumb_id");
        ownerId = jsonObject.optLong("owner_id");
        title = jsonObject.optString("title");
        String description = jsonObject.optString("description");
        long created = jsonObject.optLong("created");
        long updated = jsonObject.optLong("updated");
        size = jsonObject.optInt("size");
        boolean can_upload = getFlag(jsonObject, "can_upload");
        privacyView = jsonObject.optString("privacy_view");
        thumbUrl = jsonObject.optString("thumb_src");
        JSONArray sizesArray = jsonObject.optJSONArray("sizes");
        if(sizesArray != null){
            // SparseArray keeps its keys sorted ascending, so sizes ends up ordered by width; a
            // repeated width keeps the last src seen.
            sizes = new SparseArray<>(sizesArray.length());
            for(int i=0;i<sizesArray.length();i++){
                JSONObject jo = sizesArray.optJSONObject(i);
                if(jo == null) continue;
                int width = jo.optInt("width");
                String src = jo.optString("src");
                sizes.put(width, src);
            }
        }

        JSONObject jsonThumb = jsonObject.optJSONObject("thumb");
        if(jsonThumb != null)
            thumb = new Photo(jsonThumb);
    }

    public String getSizeUrl(int size){
        // Without a "sizes" array, the single thumb_src URL is returned whatever size is asked
        // for.
        if(sizes == null) return thumbUrl;
        String res = null;
        // Walks the widths upward and stops at the first one >= size, falling back to the widest.
        // Example: widths 75, 130 and 604 give the 130 URL for size 100 and the 604 URL for size
        // 800. An empty array gives null.
        for (int i = 0; i < sizes.size(); i++) {
            int key = sizes.keyAt(i);
            res = sizes.valueAt(i);
            if (key >= size) break;
        }
        return res;
    }
}
