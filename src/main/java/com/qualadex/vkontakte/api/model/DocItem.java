/*
 * Turns a document attachment JSON object into fields, tagging the attachment type as doc once the
 * superclass constructor has run. A nested preview object can add a Photo and a VideoPreview whose
 * fields are copied one by one. The numeric type code is kept in type2 and drives isGif and
 * isImage.
 */
package com.qualadex.vkontakte.api.model;

import org.json.JSONObject;

public class DocItem extends Attachment {
    public int ownerId;
    public String title;
    public long size;
    public String ext;
    public String url;
    public Photo photo;
    public VideoPreview video;
    public int type2;

    public DocItem(JSONObject json) {
        super(json);
        type = "doc";
        load(json);
    }

    private void load(JSONObject json) {
        ownerId = json.optInt("owner_id");
        title = json.optString("title");
        size = json.optLong("size");
        ext = json.optString("ext");
        url = json.optString("url");
        String access_key = json.optString("access_key");

        JSONObject prev = json.optJSONObject("preview");
        if (prev != null) {
            JSONObject photoEntity = prev.optJSONObject("photo");
            if (photoEntity != null)
                photo = new Photo(photoEntity);

            JSONObject videoEntity = prev.optJSONObject("video");
            if (videoEntity != null) {
                video = new VideoPreview();
                video.src = videoEntity.optString("src");
                video.width = videoEntity.optInt("width");
                video.height = videoEntity.optInt("height");
                video.fileSize = videoEntity.optInt("file_size");
            }
        }

        // The JSON type number is stored apart from type, which already holds the string doc that
        // getAttachmentString uses.
        type2 = json.optInt("type");
    }

    @Override
    public String getAttachmentString() {
        // Joins type, owner and id with an underscore, so owner 5 and id 7 give doc5_7.
        return type + ownerId + "_" + id;
    }

    public boolean isGif() {
        return type2 == 3;
    }

    public boolean isImage() {
        return type2 == 4;
    }

    public static class VideoPreview {
        public String src;
        public int width;
        public int height;
        public long fileSize;

        public float getAspectRatio() {
            // Returns -1 as a marker when either side is zero, which also avoids dividing by zero;
            // 640 by 480 gives about 1.333.
            if (width == 0 || height == 0)
                return -1;
            return (float) width / (float) height;
        }
    }
}
