/*
 * Discussion topic read from JSON: owner, title, the "created" and "updated" values, who last
 * updated it, comment count and last comment text. When a key is missing, the number fields get 0
 * and the text fields an empty string.
 */
package com.qualadex.vkontakte.api.model;

import org.json.JSONObject;

public class Topic extends ApiObject {
    public long ownerId;
    public String title;
    public long created;
    public long updated;
    public long updatedBy;
    public int comments;
    public String lastComment;

    public Topic(JSONObject jsonObject){
        super(jsonObject);
        load(jsonObject);
    }

    private void load(JSONObject jsonObject){
        ownerId = jsonObject.optLong("owner_id");
        title = jsonObject.optString("title");
        long creator = jsonObject.optLong("created");
        long createdBy = jsonObject.optLong("created_by");
        created = jsonObject.optLong("created");
        updated = jsonObject.optLong("updated");
        updatedBy = jsonObject.optLong("updated_by");
        boolean isClosed = getFlag(jsonObject, "is_closed");
        boolean isFixed = getFlag(jsonObject, "is_fixed");
        comments = jsonObject.optInt("comments");
        String firstComment = jsonObject.optString("first_comment");
        lastComment = jsonObject.optString("last_comment");
    }
}
