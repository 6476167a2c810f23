/*
 * Reads a group's title, description, two icon URLs, member count, genre and platform id from
 * JSON.
 */
package app.vk.model;

import org.json.JSONObject;

import app.core.Session;
import app.core.StringIds;

public class Group extends ApiObject {
    public String title;
    public String description;
    public String smallIcon;
    public String largeIcon;
    public int membersCount;
    public String genre;
    public String platformId;

    /**
     * Builds a group with no JSON, so readId never runs and every field keeps its default.
     */
    public Group() {
        super(null);
    }

    private void readId(JSONObject json) {
        title = json.optString("title");
        description = json.optString("description");
        smallIcon = json.optString("icon_139");
        largeIcon = json.optString("icon_278");
        membersCount = json.optInt("members_count");
        genre = json.optString("genre");
        platformId = json.optString("platform_id");

        // For this one group id, the genre comes from a localized string resource and the platform
        // id is a fixed value, replacing what the JSON gave.
        if (id == 4550763) {
            genre = Session.getContext().getString(StringIds.poliglotGenre);
            platformId = "com.axidep.poliglot";
        }
    }

    public Group(JSONObject json) {
        super(json);
        readId(json);
    }

}
