package com.qualadex.vkontakte.api.model;

import org.json.JSONObject;

public class Page extends Attachment {
    public long groupId;
    public String title;
    public String viewUrl;

    public Page(JSONObject json) {
        super(json);
        type = "page";
        // A null JSON skips load, leaving groupId at 0 and title and viewUrl null while type is
        // still page.
        if (json != null) {
            load(json);
        }
    }

    private void load(JSONObject json) {
        groupId = json.optLong("group_id");
        long creatorId = json.optLong("creator_id");
        title = json.optString("title");
        boolean canEdit = getFlag(json, "current_user_can_edit");
        boolean canEditAccess = getFlag(json, "current_user_can_edit_access");
        int whoCanView = json.optInt("who_can_view");
        int whoCanEdit = json.optInt("who_can_edit");
        long edited = json.optLong("edited");
        long created = json.optLong("created");
        long editorId = json.optLong("editor_id");
        int views = json.optInt("views");
        String parent = json.optString("parent");
        String parent2 = json.optString("parent2");
        String source = json.optString("source");
        String html = json.optString("html");
        viewUrl = json.optString("view_url");
    }
}
