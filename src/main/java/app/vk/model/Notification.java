/*
 * Parses one notification whose "type" string decides how its "parent" and "feedback" objects
 * become typed fields. Two separate switches handle parent and feedback, so one type can fill
 * both. For example, a reply_comment gets the original comment from the parent and the reply as
 * feedbackComment. getSenderId then picks the best available author id from whatever was filled.
 */
package app.vk.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Notification extends ApiObject {
    public String type;
    public long date;
    public Comment comment;
    public Topic topic;
    public Photo photo;
    public VideoAttachment video;
    public Post2 post;
    public Comment feedbackComment;
    public List<Long> likerIds;
    private long fromId;

    public Notification(JSONObject json) {
        super(json);
        readId(json);
    }

    private void readId(JSONObject json) {
        type = json.optString("type");
        date = json.optLong("date");
        JSONObject parent = json.optJSONObject("parent");
        // Both parent and feedback parsing depend on type having been read just above.
        if (parent != null) {
            parseParent(parent);
        }

        JSONObject feedback = json.optJSONObject("feedback");
        if (feedback != null) {
            parseFeedback(feedback);
        }

        fromId = json.optLong("from_id");
    }

    /**
     * Leaves the fields null for empty or unhandled types. Post-like types build a Post2 from the
     * feedback and comment-like types a Comment. Like, copy, follow and accept types collect each
     * item's from_id into likerIds, skipping non-object entries.
     */
    private void parseFeedback(JSONObject feedback) {
        if (TextUtils.isEmpty(type)) return;
        switch (type) {
            case "mention":
            case "wall":
            case "wall_publish":
                post = new Post2(feedback);
                break;
            case "comment_post":
            case "reply_topic":
            case "reply_comment":
            case "comment_photo":
            case "comment_video":
            case "reply_comment_video":
            case "reply_comment_photo":
            case "mention_comments":
            case "mention_comment_photo":
            case "mention_comment_video":
                feedbackComment = new Comment(feedback);
                break;
            case "copy_post":
            case "like_post":
            case "like_photo":
            case "like_video":
            case "like_comment":
            case "like_comment_video":
            case "like_comment_photo":
            case "like_comment_topic":
                // For copy_post the same list holds the from_id of each copy item.
                JSONArray likerIds = feedback.optJSONArray("items");
                if (likerIds != null) {
                    this.likerIds = new ArrayList<Long>();
                    for (int i = 0; i < likerIds.length(); i++) {
                        JSONObject liker = likerIds.optJSONObject(i);
                        if (liker != null) {
                            this.likerIds.add(liker.optLong("from_id"));
                        }
                    }
                }
                break;
            // These types collect ids exactly as the branch above does, into the same likerIds
            // field.
            case "friend_accepted":
            case "follow":
            case "copy_photo":
            case "copy_video":
                JSONArray items = feedback.optJSONArray("items");
                if (items != null) {
                    this.likerIds = new ArrayList<Long>();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject liker = items.optJSONObject(i);
                        if (liker != null) {
                            this.likerIds.add(liker.optLong("from_id"));
                        }
                    }
                }
                break;
        }
    }

    /**
     * For post-related types, a top-level "post" object wins over the parent itself.
     * Comment-related types build a Comment from the parent and also attach any post, photo or
     * video nested in it.
     */
    private void parseParent(JSONObject parent) {
        if (TextUtils.isEmpty(type)) return;
        switch (type) {
            case "mention_comments":
            case "comment_post":
            case "copy_post":
                // json here is the inherited field holding the whole notification, not the parent
                // parameter.
                if (json.has("post")) {

                    post = new Post2(json.optJSONObject("post"));
                } else {
                    post = new Post2(parent);
                }
                break;
            case "mention_comment_photo":
            case "comment_photo":
            case "copy_photo":
            case "like_photo":
                photo = new Photo(parent);
                break;
            case "mention_comment_video":
            case "comment_video":
            case "copy_video":
            case "like_video":
                video = new VideoAttachment(parent);
                break;
            case "like_post":
                if (json.has("post")) {
                    post = new Post2(json.optJSONObject("post"));
                } else {
                    post = new Post2(parent);
                }
                break;
            case "reply_topic":
                topic = new Topic(parent);
                break;
            case "like_comment":
            case "reply_comment":
            case "like_comment_photo":
            case "reply_comment_photo":
            case "like_comment_video":
            case "reply_comment_video":
            case "like_comment_topic":
                comment = new Comment(parent);
                if (parent.has("post")) post = new Post2(parent.optJSONObject("post"));
                if (parent.has("photo")) photo = new Photo(parent.optJSONObject("photo"));
                if (parent.has("video")) video = new VideoAttachment(parent.optJSONObject("video"));
                break;
        }
    }

    /**
     * Priority is the explicit from_id, then the feedback comment's author, then the first liker,
     * and 0 when none applies. Example: a like_post without from_id and with items from_id 5 and 7
     * returns 5.
     */
    public long getSenderId() {
        if (fromId != 0) {
            return fromId;
        }
        if (feedbackComment != null) return feedbackComment.fromId;
        if (likerIds != null && likerIds.size() > 0) return likerIds.get(0);
        return 0;
    }
}
