/*
 * Parses a document attachment with its file details and an optional preview that may hold a
 * photo, a video or both. type holds the fixed attachment kind "doc", while type2 holds the
 * numeric document type that isGif and isImage test.
 */
package app.vk.model;

import org.json.JSONObject;

public class Document extends Attachment {
    public String accessKey;
    public int ownerId;
    /**
     * Holds the numeric "type" key from the JSON; the name type is already used for the attachment
     * kind.
     */
    public int type2;
    public String title;
    public long size;
    public String ext;
    public String url;
    public VideoPreview video;
    public Photo photo;

    public static class VideoPreview {
        public int width, height;
        public long fileSize;
        public String src;

        /**
         * Returns -1 when either side is zero; otherwise width divided by height, for example 640
         * by 360 gives about 1.78.
         */
        public float getAspectRatio() {
            if (width == 0 || height == 0) {
                return -1;
            }

            return (float) width / (float) height;
        }
    }

    public Document(JSONObject json) {
        super(json);
        type = "doc";
        readId(json);
    }

    private void readId(JSONObject v) {
        ownerId = v.optInt("owner_id");
        title = v.optString("title");
        size = v.optLong("size");
        ext = v.optString("ext");
        url = v.optString("url");
        accessKey = v.optString("access_key");
        JSONObject preview = v.optJSONObject("preview");
        if (preview != null) {
            JSONObject photo2 = preview.optJSONObject("photo");
            if (photo2 != null) {
                photo = new Photo(photo2);
            }
            JSONObject video2 = preview.optJSONObject("video");
            if (video2 != null) {
                video = new VideoPreview();
                video.src = video2.optString("src");
                video.width = video2.optInt("width");
                video.height = video2.optInt("height");
                // Read with optInt, so the size is limited to the int range before it is stored in
                // the long field.
                video.fileSize = video2.optInt("file_size");
            }
        }
        type2 = v.optInt("type");
    }

    @Override
    public String toAttachmentString() {
        // Forms "doc" + ownerId + "_" + id, for example "doc5_7".
        return type + ownerId + "_" + id;
    }

    /**
     * Both checks compare the numeric document type read from the JSON against a fixed code.
     */
    public boolean isGif() {
        return type2 == 3;
    }

    public boolean isImage() {
        return type2 == 4;
    }
}
