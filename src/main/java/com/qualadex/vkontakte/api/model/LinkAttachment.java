package com.qualadex.vkontakte.api.model;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

public class LinkAttachment extends Attachment {
    public String linkId;
    public String url;
    public String title;
    public String caption;
    public String description;
    public Photo photo;
    private String photo100;

    public LinkAttachment(JSONObject json) {
        super(json);
        type = "link";
        load(json);
    }

    private void load(JSONObject json) {
        linkId = json.optString("id");
        url = json.optString("url");
        title = json.optString("title");
        caption = json.optString("caption");
        description = json.optString("description");
        String preview_page = json.optString("preview_page");
        String preview_url = json.optString("preview_url");
        JSONObject photoEntity = json.optJSONObject("photo");
        if (photoEntity != null)
            photo = new Photo(photoEntity);

        photo100 = json.optString("photo_100");
    }

    @Override
    public String getAttachmentString() {
        return url;
    }

    public String getHost() {
        try {
            URI uri = new URI(url);
            // getHost gives null when the URI has no host part, while a syntax error falls back to
            // the whole url string.
            return uri.getHost();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return url;
    }

    public String getPhotoUrl() {
        // Without a parsed Photo the flat photo_100 value is used, which is an empty string when
        // the key was absent.
        if (photo == null)
            return photo100;
        return photo.getUrlForSize(Photo.PhotoQuality.photo_130);
    }
}
