/*
 * Builds a wall post from an API JSON object, filling ids, text, counters, permission flags and
 * attachments, and turning the copy_history array into nested Post objects, each parsed by the
 * same code. The id and the owner can each come from several keys, tried in a fixed fallback
 * order. getFullText and hasText read the post's own text together with the texts along its copy
 * history, while getAttachmentString and getWallUrl format owner and id.
 */
package com.qualadex.vkontakte.api.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Post extends Attachment {
    public long ownerId;
    public long fromId;

    public long date;
    public String text;
    public long signerId;
    public int commentsCount;
    public boolean canPost;
    public int likesCount;
    public boolean liked;
    /** set when a like is taken back (LikeRequests) */
    public boolean justUnliked;
    public boolean canLike;
    public boolean canDelete;
    public boolean canEdit;
    public boolean canPublish;
    public int repostsCount;
    public boolean userReposted;

    public String postType;
    public List<Post> copyHistory;
    public List<Attachment> attachments;
    public boolean isPinned;
    public boolean canPin;
    public int viewsCount;

    public Post(JSONObject o) {
        super(o);
        this.type = "wall";
        load(o);
    }

    /**
     * Same parsing as the one-argument constructor, but with a caller-chosen type in place of
     * wall.
     */
    public Post(JSONObject o, String postType) {
        super(o);
        this.type = postType;
        load(o);
    }


    private void load(JSONObject o) {
        // The id set by the superclass is kept when non-zero; otherwise the post_id key supplies
        // it.
        if (this.id == 0) {
            this.id = o.optLong("post_id");
        }
        this.fromId = o.optLong("from_id");
        this.ownerId = o.optLong("owner_id");
        // Owner fallback order is owner_id, source_id, to_id, then from_id, each tried only while
        // the value is still 0; e.g. with no owner_id and source_id -20 the owner becomes -20 and
        // the later steps are skipped.
        if (this.ownerId == 0) {
            this.ownerId = o.optLong("source_id");
        }
        if (this.ownerId == 0) {
            this.ownerId = o.optLong("to_id");
        }
        if (this.ownerId == 0) {
            this.ownerId = fromId;
        }

        o.optLong("created_by");
        this.date = o.optLong("date");
        this.text = o.optString("text");
        o.optLong("reply_owner_id");
        o.optLong("reply_post_id");
        boolean friendsOnly = getFlag(o, "friends_only");
        JSONObject comments = o.optJSONObject("comments");
        this.commentsCount = getInt(comments, "count");
        this.canPost = getFlag(comments, "can_post");

        JSONObject likes = o.optJSONObject("likes");
        this.likesCount = getInt(likes, "count");
        this.liked = getFlag(likes, "user_likes");
        this.canLike = getFlag(likes, "can_like");
        this.canPublish = getFlag(likes, "can_publish");

        this.canEdit = getFlag(o, "can_edit");
        this.canDelete = getFlag(o, "can_delete");

        JSONObject reposts = o.optJSONObject("reposts");
        this.repostsCount = getInt(reposts, "count");
        this.userReposted = getFlag(reposts, "user_reposted");

        this.postType = o.optString("post_type");
        this.attachments = ApiObject.parseAttachments(o);

        JSONObject views = o.optJSONObject("views");
        // viewsCount stays 0 when the views object is absent.
        if (views != null) {
            viewsCount = views.optInt("count");
        }

        this.signerId = o.optLong("signer_id");

        this.canPin = getFlag(o, "can_pin");
        this.isPinned = getFlag(o, "is_pinned");
        parseCopyHistory(o);
    }


    private void parseCopyHistory(JSONObject o) {
        JSONArray copyHistory = o.optJSONArray("copy_history");
        if (copyHistory == null) {
            return;
        }
        this.copyHistory = new ArrayList<>(copyHistory.length());
        for (int i = 0; i < copyHistory.length(); i++) {
            JSONObject copy = copyHistory.optJSONObject(i);
            // Skips entries that are not objects, or whose id is JSON null or missing.
            if (copy == null || copy.isNull("id")) {
                continue;
            }
            // Each copy is built with the one-argument constructor, so its type is wall and its
            // own copy_history is parsed the same way.
            Post p = new Post(copy);
            this.copyHistory.add(p);
        }
    }


    @Override
    public String getAttachmentString() {
        return type + ownerId + "_" + id;
    }


    public String getWallUrl() {
        return String.format("http://vk.com/wall%d_%d", ownerId, id);
    }


    /**
     * Joins non-empty texts with CRLF, adding the separator only once something is already
     * present; own text empty and copies a, empty and b give a, CRLF, b.
     */
    public String getFullText() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(text)) {
            sb.append(text);
        }
        if (copyHistory != null) {
            for (Post copy : copyHistory) {
                if (TextUtils.isEmpty(copy.text)) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append("\r\n");
                }
                sb.append(copy.text);
            }
        }
        return sb.toString();
    }


    /**
     * True exactly when getFullText would return a non-empty string.
     */
    public boolean hasText() {
        if (!TextUtils.isEmpty(text)) {
            return true;
        }
        if (copyHistory != null) {
            for (Post copy : copyHistory) {
                if (!TextUtils.isEmpty(copy.text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
