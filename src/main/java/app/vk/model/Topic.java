/*
 * Maps a discussion topic from JSON: its owner, title, creator and last editor ids, closed and
 * fixed flags, comment count, and first and last comment texts.
 */
package app.vk.model;

import org.json.JSONObject;

public class Topic extends ApiObject {
    public long ownerId;
    public String title;
    public long created;
    public long createdBy;
    public long createdAt;
    public long updatedBy;
    public boolean isClosed;
    public boolean isFixed;
    public int commentCount;
    public String firstComment;
    public String lastComment;

    public Topic(JSONObject json) {
        super(json);
        readId(json);
    }

    private void readId(JSONObject json) {
        ownerId = json.optLong("owner_id");
        title = json.optString("title");
        created = json.optLong("created");
        createdBy = json.optLong("created_by");
        // created and createdAt both come from the "created" key, so they always hold the same
        // value.
        createdAt = json.optLong("created");
        updatedBy = json.optLong("updated_by");
        isClosed = getBoolean(json, "is_closed");
        isFixed = getBoolean(json, "is_fixed");
        // The count is read from the "comments" key.
        commentCount = json.optInt("comments");
        firstComment = json.optString("first_comment");
        lastComment = json.optString("last_comment");
    }
}
