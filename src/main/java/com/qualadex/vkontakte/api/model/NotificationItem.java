package com.qualadex.vkontakte.api.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationItem extends ApiObject {
    public String type;
    public Post post;
    public Photo photo;
    public Video video;
    public long date;
    public List<Long> userIds;
    public Comment parentComment;
    public Topic topic;
    public Comment comment;
    private long fromId;

    public NotificationItem(JSONObject json) {
        super(json);
        parse(json);
    }

    private void parse(JSONObject json) {
        // type is read before parent and feedback because both parsers switch on it. An empty type
        // skips both.
        type = json.optString("type");
        date = json.optLong("date");

        JSONObject parentEntity = json.optJSONObject("parent");
        if (parentEntity != null) {
            parseParent(parentEntity);
        }

        JSONObject feedbackEntity = json.optJSONObject("feedback");
        if (feedbackEntity != null) {
            parseFeedback(feedbackEntity);
        }

        // getSenderId prefers this value over the comment and feedback senders.
        fromId = json.optLong("from_id");
    }

    private void parseFeedback(JSONObject json) {
        if (TextUtils.isEmpty(type))
            return;

        switch (type) {
            case "follow":
            case "friend_accepted":
            case "like_post":
            case "like_comment":
            case "like_photo":
            case "like_video":
            case "like_comment_photo":
            case "like_comment_video":
            case "like_comment_topic":
            case "copy_post":
            case "copy_photo":
            case "copy_video":
                JSONArray feedbackArray = json.optJSONArray("items");
                if (feedbackArray != null) {
                    // Like, follow and copy types collect every sender id; non-object items are
                    // skipped.
                    userIds = new ArrayList<>();
                    for (int i = 0; i < feedbackArray.length(); ++i) {
                        JSONObject fb = feedbackArray.optJSONObject(i);
                        if (fb != null) {
                            // Local variable shadowing the field; only userIds changes here.
                            long fromId = fb.optLong("from_id");
                            userIds.add(fromId);
                        }
                    }
                }
                break;
            case "wall":
            case "mention":
            case "wall_publish":
                post = new Post(json);
                break;
            case "comment_post":
            case "reply_comment":
            case "reply_comment_photo":
            case "reply_comment_video":
            case "reply_topic":
            case "mention_comments":
            case "comment_photo":
            case "comment_video":
            case "mention_comment_photo":
            case "mention_comment_video":
                comment = new Comment(json);
                break;
        }
    }

    private void parseParent(JSONObject json) {
        if (TextUtils.isEmpty(type))
            return;

        switch (type) {
            case "comment_post":
            case "like_post":
            case "copy_post":
            case "mention_comments":
                // this.json, not the parent parameter, is checked first, so a top-level post wins
                // over the parent object.
                if (this.json.has("post"))
                    post = new Post(this.json.optJSONObject("post"));
                else
                    post = new Post(json);
                break;
            case "comment_photo":
            case "like_photo":
            case "copy_photo":
            case "mention_comment_photo":
                photo = new Photo(json);
                break;
            case "comment_video":
            case "like_video":
            case "copy_video":
            case "mention_comment_video":
                video = new Video(json);
                break;
            case "reply_comment":
            case "reply_comment_photo":
            case "reply_comment_video":
            case "like_comment":
            case "like_comment_photo":
            case "like_comment_video":
            case "like_comment_topic":
                // For comment-related types the parent is the comment, with its post or photo
                // nested inside it.
                parentComment = new Comment(json);
                if (json.has("post"))
                    post = new Post(json.optJSONObject("post"));
                if (json.has("photo"))
                    photo = new Photo(json.optJSONObject("photo"));
                if (json.has("video"))
                    video = new Video(json.optJSONObject("video"));
                break;
            case "reply_topic":
                topic = new Topic(json);
                break;
        }
    }

    /**
     * Sender priority is top-level from_id, then the comment author, then the first collected
     * user; 0 when none is known.
     */
    public long getSenderId() {
        if (fromId != 0)
            return fromId;
        if (comment != null)
            return comment.fromId;
        if (userIds != null && userIds.size() > 0)
            return userIds.get(0);
        return 0;
    }
}
