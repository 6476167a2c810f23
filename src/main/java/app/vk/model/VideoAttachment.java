/*
 * Parses a video attachment and its preview images into fields. parseImages sorts the previews by
 * size, and the largest one sets the reported width and height. pickThumbUrl and getAspectRatio
 * then read from that sorted list and those dimensions.
 */
package app.vk.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoAttachment extends Attachment {
    public String accessKey;
    public long ownerId;
    public long albumId;
    public long date;
    public int height, width;
    public String title;
    public String description;
    public int duration;
    public String link;
    public int views;
    public int comments;
    public String player;
    /**
     * Kept sorted smallest first after parsing; pickThumbUrl relies on this order.
     */
    private final List<Image> images = new ArrayList<>();

    private static class Image implements Comparable<Image> {
        int height, width;
        String url;

        /**
         * Orders by width first and uses height only to break ties, so 320x180 comes before
         * 320x240, which comes before 640x100.
         */
        @Override
        public int compareTo(Image image) {
            if (width < image.width)
                return -1;
            else if (width > image.width)
                return 1;
            if (height < image.height)
                return -1;
            else if (height > image.height)
                return 1;
            return 0;
        }
    }

    public VideoAttachment(JSONObject json) {
        super(json);
        type = "video";
        readId(json);
    }

    private void readId(JSONObject v) {
        albumId = v.optLong("album_id");
        ownerId = v.optLong("owner_id");
        title = v.optString("title");
        description = v.optString("description");
        duration = v.optInt("duration");
        link = v.optString("link");
        date = v.optLong("date");
        views = v.optInt("views");
        comments = v.optInt("comments");
        player = v.optString("player");
        accessKey = v.optString("access_key");
        parseImages(v);
    }

    private void parseImages(JSONObject o) {
        JSONArray image = o.optJSONArray("image");
        if (image == null) {
            return;
        }

        for (int i = 0; i < image.length(); i++) {
            JSONObject i1 = image.optJSONObject(i);
            if (i1 != null) {
                Image image1 = new Image();
                image1.url = i1.optString("url");
                image1.width = i1.optInt("width");
                image1.height = i1.optInt("height");
                images.add(image1);
            }
        }

        // Sorting must happen before the largest image is taken from the end of the list.
        Collections.sort(images);
        if (images.isEmpty()) {
            return;
        }
        // the largest image defines the video size
        Image image1 = images.get(images.size() - 1);
        width = image1.width;
        height = image1.height;
    }

    /**
     * Walks the sorted images from the second entry and returns the first one whose width or
     * height exceeds the requested width by more than 8; if none does, it returns the largest. For
     * widths 130, 320 and 800 with a request of 300, it returns the 320 image. With a single
     * image, that image is returned.
     */
    public String pickThumbUrl(int width) {
        if (images.isEmpty()) {
            return "https://vk.com/images/camera_b.gif";
        } else {
            Image image = images.get(0);
            for (int i = 1; i < images.size(); i++) {
                image = images.get(i);
                // Both dimensions are compared against the same requested width.
                if (image.width - width > 8 || image.height - width > 8) {
                    break;
                }
            }
            return image.url;
        }
    }

    /**
     * Returns -1 when either dimension is zero, which is what happens when no preview images were
     * parsed.
     */
    public float getAspectRatio() {
        if (getWidth() == 0 || getHeight() == 0) {
            return -1;
        }

        return (float) getWidth() / (float) getHeight();
    }

    @Override
    public String toAttachmentString() {
        // Forms a string such as "video" + ownerId + "_" + id; a negative owner id keeps its minus
        // sign.
        return type + ownerId + "_" + id;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
}
