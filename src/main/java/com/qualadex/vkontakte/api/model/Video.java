/*
 * Models a video attachment parsed from JSON: load keeps owner, title, thumbnails at three sizes
 * and the access key, getAttachmentString forms the type, owner and id reference, and getPhotoUrl
 * picks a thumbnail for a requested size. Width and height are fixed at 640 by 480, so
 * getAspectRatio gives 640/480, about 1.33.
 */
package com.qualadex.vkontakte.api.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class Video extends Attachment {

    public long ownerId;

    public String title;

    public String photo130;
    public String photo320;
    public String photo640;

    public String accessKey;

    public Video(JSONObject json) {
        super(json);

        type = "video";

        load(json);
    }


    private void load(JSONObject json) {
        long albumId = json.optLong("album_id");
        ownerId  =    json.optLong("owner_id");
        title       = json.optString("title");
        String description = json.optString("description");
        int duration  = json.optInt("duration");
        String link = json.optString("link");
        long date = json.optLong("date");

        int views = json.optInt("views");
        int comments = json.optInt("comments");

        String player = json.optString("player");

        photo130     = json.optString("photo_130");
        photo320 = json.optString("photo_320");
        photo640 = json.optString("photo_640");

        accessKey = json.optString("access_key");
    }

    /**
     * For owner -10 and id 3 this yields "video-10_3".
     */
    @Override
    public String getAttachmentString() {
        return type + ownerId + "_" + id;
    }

    public float getAspectRatio() {
        if (getWidth() == 0 || getHeight() == 0) {
            return -1;
        }
        return (float) getWidth() / (float) getHeight();
    }

    public int getWidth() { return 640; }
    public int getHeight() { return 480; }

    public String getPhotoUrl(int targetSize) {
        // Candidates grow with the target: for 200 with photo_320 set, photo_320 is returned; when
        // a larger thumbnail is missing the last non-empty smaller one is kept, and with none set
        // the empty photo_130 is returned.
        String url = photo130;
        if (targetSize <= 130) {
            if (!TextUtils.isEmpty(url)) {
                return url;
            }
        }

        if (!TextUtils.isEmpty(photo320)) {
            url = this.photo320;
        }
        if (targetSize <= 320) {
            if (!TextUtils.isEmpty(url)) {
                return url;
            }
        }

        if (!TextUtils.isEmpty(photo640)) {
            url = photo640;
        }

        return url;
    }
}
