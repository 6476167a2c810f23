/*
 * Wraps a shared link attachment parsed from JSON, keeping its url, text fields and optional
 * preview photo, and derives a host and a thumbnail url from them.
 */
package app.vk.model;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

public class Link extends Attachment {
    public String id2;
    public String url;
    public String title;
    public String caption;
    public String description;
    public String previewPage;
    public String previewUrl;
    public Photo photo;
    private String photo100;

    public Link(JSONObject json) {
        super(json);
        type = "link";
        readId(json);
    }

    private void readId(JSONObject json) {
        // The link's own "id" is read as a string into id2, separately from the inherited id.
        id2 = json.optString("id");
        url = json.optString("url");
        title = json.optString("title");
        caption = json.optString("caption");
        description = json.optString("description");
        previewPage = json.optString("preview_page");
        previewUrl = json.optString("preview_url");
        JSONObject photo = json.optJSONObject("photo");
        if (photo != null) {
            this.photo = new Photo(photo);
        }
        photo100 = json.optString("photo_100");
    }

    /**
     * On a URI syntax error the raw url is returned in place of the host.
     */
    public String getHost2() {
        try {
            return new URI(url).getHost();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return url;
        }
    }

    @Override
    public String toAttachmentString() {
        return url;
    }

    /**
     * Prefers the nested photo at the photo_130 step and uses photo_100 only when there is no
     * photo object.
     */
    public String getPhotoUrl() {
        if (photo == null) return photo100;
        else return photo.getUrlForSizeType(Photo.PhotoSizeType.photo_130);
    }
}
