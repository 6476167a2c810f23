/*
 * Builds a display owner, either a user profile or a community page, from JSON carrying a "type"
 * discriminator, and gives both kinds a common title and a photo_100 url.
 */
package app.vk.model;

import org.json.JSONObject;

public class Owner extends ApiObject {

    public String title;
    public String photoUrl;

    public Owner(JSONObject json) {
        super(json);
        readId(json);
    }

    private void readId(JSONObject json) {
        String type = json.optString("type");
        if ("page".equals(type)) {
            // pages are communities, addressed by a negative id
            this.id = -this.id;
            this.title = json.optString("name");
        } else if ("profile".equals(type)) {
            this.title = json.optString("first_name") + " " + json.optString("last_name");
        }
        this.photoUrl = json.optString("photo_100");
    }
}
