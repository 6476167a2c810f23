/*
 * Maps a wiki page attachment from JSON into flat fields for ownership, edit permissions,
 * timestamps, view count and content in source and html form, marking the attachment type as
 * "page".
 */
package app.vk.model;

import org.json.JSONObject;

public class WikiPage extends Attachment {
    public long groupId;
    public long creatorId;
    public String title;
    public boolean currentUserCanEdit;
    public boolean currentUserCanEditAccess;
    public int whoCanView;
    public int whoCanEdit;
    public long edited;
    public long created;
    public long editorId;
    public int views;
    public String parent;
    public String parent2;
    public String source;
    public String html;
    public String viewUrl;

    public WikiPage(JSONObject object) {
        super(object);
        type = "page";
        // A null object still runs the superclass constructor and sets type, but leaves every
        // other field at its default, because readId reads json directly.
        if (object == null) return;
        readId(object);
    }

    private void readId(JSONObject json) {
        groupId = json.optLong("group_id");
        creatorId = json.optLong("creator_id");
        title = json.optString("title");
        currentUserCanEdit = getBoolean(json, "current_user_can_edit");
        currentUserCanEditAccess = getBoolean(json, "current_user_can_edit_access");
        whoCanView = json.optInt("who_can_view");
        whoCanEdit = json.optInt("who_can_edit");
        edited = json.optLong("edited");
        created = json.optLong("created");
        editorId = json.optLong("editor_id");
        views = json.optInt("views");
        parent = json.optString("parent");
        parent2 = json.optString("parent2");
        source = json.optString("source");
        html = json.optString("html");
        viewUrl = json.optString("view_url");
    }
}
