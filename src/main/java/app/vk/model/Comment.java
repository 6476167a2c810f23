/*
 * Parses a comment with its likes, attachments and a nested thread of replies. Replies are built
 * by calling this constructor again for each item, so deeper threads are parsed the same way.
 */
package app.vk.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Comment extends ApiObject {
    public long fromId;
    public long date;
    public String text;
    public long replyToUser;
    public long replyToComment;
    public List<Attachment> attachments;
    public List<Comment> thread = new ArrayList<>();
    public int likeCount;
    public boolean userLikes;
    public boolean canLike;
    public boolean canEdit;
    public long threadId;
    public String threadKey;

    public Comment(JSONObject json) {
        super(json);
        readId(json);
    }

    private void readId(JSONObject v) {
        fromId = v.optLong("from_id");
        date = v.optLong("date");
        text = v.optString("text");
        replyToUser = v.optLong("reply_to_user");
        replyToComment = v.optLong("reply_to_comment");
        JSONObject likes = v.optJSONObject("likes");
        // The likes object may be absent; getInt and getBoolean then give 0 and false instead of
        // failing.
        likeCount = getInt(likes, "count");
        userLikes = getBoolean(likes, "user_likes");
        canLike = getBoolean(likes, "can_like");
        canEdit = getBoolean(v, "can_edit");
        // Null when the comment has no attachments array.
        attachments = parseAttachments(v);

        JSONObject thread2 = v.optJSONObject("thread");
        if (thread2 != null) {
            JSONArray items = thread2.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    // Each reply is a full Comment and may carry its own thread. It receives this
                    // comment's threadKey and threadId as they stand while this constructor is
                    // still running.
                    Comment c = new Comment(items.optJSONObject(i));
                    c.threadKey = threadKey;
                    c.threadId = threadId;
                    thread.add(c);
                }
            }
        }
    }
}
