/*
 * Builds a photo attachment from an API JSON object: the constructor reads the ids, size, text,
 * access key and like and comment counts, then collects the size variants into a list sorted by
 * width and then height. Once sorted, the largest variant replaces the width and height read from
 * the object, so getAspectRatio uses the biggest image. getUrlForSize walks the sorted list to
 * choose a URL for a requested quality, and getAttachmentString joins type, owner, id and an
 * optional access key into one token.
 */
package com.qualadex.vkontakte.api.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Photo extends Attachment {
    public int height;
    public int width;
    public long albumId;
    public long ownerId;
    public long userId;
    public String text;
    /**
     * Sorted ascending by PhotoSize order once parseSizes has run; getUrlForSize relies on that
     * order.
     */
    private List<PhotoSize> sizes;
    public String accessKey;
    public boolean liked;
    public int likesCount;
    public int commentsCount;
    public boolean canComment;

    public Photo(JSONObject o) {
        super(o);
        // Created before load because parseSizes appends to it, and getUrlForSize reads it even
        // when the object has no sizes array.
        this.sizes = new ArrayList<>();
        this.type = "photo";
        load(o);
    }


    private void load(JSONObject o) {
        this.albumId = o.optLong("album_id");
        this.ownerId = o.optLong("owner_id");
        this.userId = o.optLong("user_id");
        this.height = o.optInt("height");
        this.width = o.optInt("width");
        this.text = o.optString("text");
        o.optLong("date");

        this.accessKey = o.optString("access_key");

        JSONObject likes = o.optJSONObject("likes");
        // likes is null when the key is absent and is handed to getInt and getFlag as is.
        this.likesCount = getInt(likes, "count");
        this.liked = getFlag(likes, "user_likes");

        JSONObject comments = o.optJSONObject("comments");
        this.commentsCount = getInt(comments, "count");

        this.canComment = getFlag(o, "can_comment");

        JSONObject tags = o.optJSONObject("tags");
        this.getInt(tags, "count");

        // Runs last so the largest size variant can overwrite the width and height read above.
        parseSizes(o);
    }


    private void parseSizes(JSONObject o) {
        JSONArray sizes = o.optJSONArray("sizes");
        if (sizes == null) {
            return;
        }

        for (int i = 0; i < sizes.length(); i++) {
            JSONObject jp = sizes.optJSONObject(i);
            if (jp == null) {
                continue;
            }
            PhotoSize ps = new PhotoSize();
            ps.url = jp.optString("src");
            // A size entry may hold its link under src or url; src wins when it is non-empty.
            if (TextUtils.isEmpty(ps.url)) {
                ps.url = jp.optString("url");
            }
            jp.optString("type");
            ps.width = jp.optInt("width");
            ps.height = jp.optInt("height");
            this.sizes.add(ps);
        }
        // Sorting by width, then height, puts the largest variant last, which the lines below
        // read.
        Collections.sort(this.sizes);
        // With no usable entries, the width and height taken from the object itself remain.
        if (this.sizes.isEmpty()) {
            return;
        }
        PhotoSize max = this.sizes.get(this.sizes.size() - 1);
        this.width = max.width;
        this.height = max.height;
    }


    @Override
    public String getAttachmentString() {
        // There is no separator between type and owner, e.g. ownerId 5, id 7 and access key abc
        // give photo5_7_abc, and owner -5 gives photo-5_7.
        String s = this.type + ownerId + "_" + this.id;
        if (!TextUtils.isEmpty(accessKey)) {
            s += "_" + this.accessKey;
        }
        return s;
    }


    /**
     * Starts from the smallest size and advances while the next one exceeds the quality's size by
     * at most 8 in both width and height. For sizes 130x87, 604x403 and 807x538 with photo_600,
     * 604 passes (4 over) and 807 stops the loop (207 over), so the 604 URL is returned. If every
     * larger size is too big, the smallest is returned.
     */
    public String getUrlForSize(PhotoQuality quality) {
        // Placeholder image returned when the photo has no size variants.
        if (this.sizes.isEmpty()) {
            return "http://vk.com/images/camera_b.gif";
        }
        PhotoSize ps = this.sizes.get(0);
        for (int i = 1; i < this.sizes.size(); i++) {
            PhotoSize current = this.sizes.get(i);
            if (current.width - quality.getSize() > 8 || current.height - quality.getSize() > 8) {
                break;
            }
            ps = current;
        }
        return ps.url;
    }


    public int getHeight() {
        return this.height;
    }


    public String getPhotoUrl() {
        // Locale.ENGLISH keeps the formatted numbers in ASCII digits.
        return String.format(Locale.ENGLISH, "http://vk.com/photo%d_%d", ownerId, id);
    }


    /**
     * Returns -1 when either dimension is zero; otherwise width over height, e.g. 807x538 gives
     * about 1.5.
     */
    public float getAspectRatio() {
        return this.getWidth() == 0 || this.getHeight() == 0
                ? -1
                : ((float) this.getWidth()) / this.getHeight();
    }


    public int getWidth() {
        return this.width;
    }


    //region Helpers
    public enum PhotoQuality {
        photo_75(75),
        photo_130(130),
        photo_600(600),
        photo_800(800),
        photo_1280(1280),
        photo_2560(2560);


        private final int size;

        PhotoQuality(int size) {
            this.size = size;
        }


        /**
         * Exact values map to their constant; any other size, 600 included, falls to the default
         * branch and gives photo_600.
         */
        public static PhotoQuality forSize(int size) {
            switch (size) {
                case 75:
                    return photo_75;
                case 130:
                    return photo_130;
                default:
                    return photo_600;
                case 800:
                    return photo_800;
                case 1280:
                    return photo_1280;
                case 2560:
                    return photo_2560;
            }
        }


        public int getSize() {
            return size;
        }
    }


    private static class PhotoSize implements Comparable<PhotoSize> {
        int width;
        int height;
        String url;

        @Override
        public int compareTo(PhotoSize another) {
            if (this.width < another.width) {
                return -1;
            } else if (this.width > another.width) {
                return 1;
            } else if (this.height < another.height) {
                return -1;
            } else if (this.height > another.height) {
                return 1;
            }
            return 0;
        }
    }
    //endregion
}
