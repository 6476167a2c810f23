/*
 * Parses a photo attachment from JSON, including its like, comment and tag counts and its
 * available size variants. The variants are sorted from smallest to largest once, at parse time.
 * Width and height are then replaced by those of the largest variant, so later url lookups can
 * walk the list in order. getUrlForSize and the PhotoSizeType steps pick a variant for a target
 * pixel size. The photo can also be written out as an attachment reference or a page url.
 */
package app.vk.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Photo extends Attachment {
    public long albumId;
    public long ownerId;
    public long userId;
    public int width;
    public int height;
    public String text;
    public long date;
    public String accessKey;
    public int likesCount;
    public boolean userLikes;
    public int commentsCount;
    public boolean canComment;
    public int tagsCount;
    private List<PhotoSize> sizes;

    public Photo(JSONObject json) {
        super(json);
        // sizes must exist before readId runs, because parseSizes appends to it.
        sizes = new ArrayList<PhotoSize>();
        type = "photo";
        readId(json);
    }

    private void readId(JSONObject json) {
        albumId = json.optLong("album_id");
        ownerId = json.optLong("owner_id");
        userId = json.optLong("user_id");
        height = json.optInt("height");
        width = json.optInt("width");
        text = json.optString("text");
        date = json.optLong("date");
        accessKey = json.optString("access_key");
        JSONObject likes = json.optJSONObject("likes");
        likesCount = getInt(likes, "count");
        userLikes = getBoolean(likes, "user_likes");
        JSONObject comments = json.optJSONObject("comments");
        commentsCount = getInt(comments, "count");
        canComment = getBoolean(json, "can_comment");
        JSONObject tags = json.optJSONObject("tags");
        tagsCount = getInt(tags, "count");
        parseSizes(json);
    }

    private void parseSizes(JSONObject json) {
        JSONArray sizes = json.optJSONArray("sizes");
        if (sizes == null) return;
        for (int i = 0; i < sizes.length(); i++) {
            JSONObject js = sizes.optJSONObject(i);
            if (js != null) {
                PhotoSize size = new PhotoSize();
                // Each variant's url comes from "src", with "url" used when "src" is empty.
                size.url = js.optString("src");
                if (TextUtils.isEmpty(size.url)) size.url = js.optString("url");
                size.type = js.optString("type");
                size.width = js.optInt("width");
                size.height = js.optInt("height");
                this.sizes.add(size);
            }
        }
        // Sorting by width and then height puts the largest variant last, and its dimensions
        // replace the top-level width and height.
        Collections.sort(this.sizes);
        if (this.sizes.isEmpty()) return;
        PhotoSize size = this.sizes.get(this.sizes.size() - 1);
        this.width = size.width;
        this.height = size.height;
    }

    @Override
    public String toAttachmentString() {
        // Joins type, owner id, an underscore and id, plus "_" and the access key when present;
        // owner -5, id 12 and key ab give "photo-5_12_ab".
        String result = type + ownerId + "_" + id;
        if (!TextUtils.isEmpty(accessKey)) result += "_" + accessKey;
        return result;
    }

    public String getUrlForSize(int size) {
        // With no variants, a fixed placeholder image url is returned.
        if (sizes.isEmpty()) return "https://vk.com/images/camera_b.gif";
        // largest size that exceeds the requested one by no more than 8 pixels
        PhotoSize resultSize = sizes.get(0);
        // Starting from the smallest variant, the loop advances while both dimensions stay within
        // size + 8 and stops at the first one that is too big. Example with square variants 75,
        // 130 and 604: size 130 returns the 130 url, and size 600 returns 604, since 604 − 600 =
        // 4. If even the smallest exceeds the limit, the smallest is still returned.
        for (int i = 1; i < sizes.size(); i++) {
            PhotoSize size1 = sizes.get(i);
            if (size1.width - size > 8 || size1.height - size > 8) break;
            resultSize = size1;
        }
        return resultSize.url;
    }

    public String getUrlForSizeType(PhotoSizeType size) {
        return getUrlForSize(size.getSize());
    }

    public int getHeight() {
        return height;
    }

    public String getPageUrl() {
        // Locale.ENGLISH keeps the formatted digits ASCII whatever the device locale.
        return String.format(Locale.ENGLISH, "https://vk.com/photo%d_%d", ownerId, id);
    }

    public int getWidth() {
        return width;
    }

    public enum PhotoSizeType {
        photo_75(75),
        photo_130(130),
        photo_600(600),
        photo_800(800),
        photo_1280(1280),
        photo_2560(2560);
        private final int size;

        /**
         * Maps an exact pixel value to its step; any other value, such as 500, falls back to
         * photo_600.
         */
        public static PhotoSizeType fromSize(int size) {
            switch (size) {
                case 75:
                    return photo_75;
                case 130:
                    return photo_130;
                case 600:
                    return photo_600;
                case 800:
                    return photo_800;
                case 1280:
                    return photo_1280;
                case 2560:
                    return photo_2560;
            }
            return photo_600;
        }

        PhotoSizeType(int size) {
            this.size = size;
        }

        public int getSize() {
            return size;
        }
    }

    private static class PhotoSize implements Comparable<PhotoSize> {
        int width;
        int height;
        String type;
        String url;

        /**
         * Orders by width, then by height for equal widths; equal dimensions compare as 0, and url
         * and type are ignored.
         */
        @Override
        public int compareTo(PhotoSize another) {
            if (width < another.width) {
                return -1;
            } else if (width > another.width) {
                return 1;
            } else if (height < another.height) {
                return -1;
            } else if (height > another.height) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Returns -1 as a marker when either dimension is 0, which avoids dividing by zero; otherwise
     * width / height, so 1280 × 720 gives about 1.78.
     */
    public float getAspectRatio() {
        if (getWidth() == 0 || getHeight() == 0) {
            return -1;
        }
        return (float) getWidth() / getHeight();
    }
}
