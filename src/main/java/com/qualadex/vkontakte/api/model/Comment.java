/*
 * Builds a comment from JSON: author, timestamp and text, the like count and like flag from the
 * nested "likes" object, the edit flag, and attachments through the inherited parser.
 */
package com.qualadex.vkontakte.api.model;

import java.util.List;

import org.json.JSONObject;

public class Comment extends ApiObject {

    public long fromId;
    public long date;
    public String text;
    public int likesCount;
    public boolean userLikes;
    public boolean canEdit;

    public long ownerId;
    public String commentType;

    public List<Attachment> attachments;

    public Comment(JSONObject json) {
        super(json);
        parse(json);
    }

    private void parse(JSONObject json) {
        fromId = json.optLong("from_id");
        date = json.optLong("date");
        text = json.optString("text");

        long replyToUser = json.optLong("reply_to_user");
        long replyToComment = json.optLong("reply_to_comment");

        // likes is null when the key is absent, and it is handed to the inherited helpers as is.
        JSONObject likes = json.optJSONObject("likes");
        likesCount = getInt(likes, "count");
        userLikes = getFlag(likes, "user_likes");
        boolean canLike = getFlag(likes, "can_like");

        canEdit = getFlag(json, "can_edit");

        attachments = parseAttachments(json);
    }
}
