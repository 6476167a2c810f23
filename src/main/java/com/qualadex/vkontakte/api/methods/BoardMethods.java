/*
 * Builds discussion-board requests for topics and their comments. Every method takes the group as
 * a negative owner id and negates it for group_id, so -42 is sent as 42. addComment and
 * editComment are built with HttpMethod.POST, while the rest use the ApiRequest default.
 */
package com.qualadex.vkontakte.api.methods;

import android.text.TextUtils;

import com.qualadex.vkontakte.api.ApiParams;
import com.qualadex.vkontakte.api.ApiRequest;

public class BoardMethods {

    /**
     * Optional parts are added only when meaningful: sticker_id for ids above zero, from_group=1
     * when fromGroup is true, and attachments when non-empty. text is put unconditionally.
     */
    public static ApiRequest addComment(long groupId, long topicId, String message, String attachments, long stickerId, boolean fromGroup) {
        ApiParams ap = new ApiParams();
        ap.put("group_id", -groupId);
        ap.put("topic_id", topicId);
        ap.put("text", message);
        if (stickerId > 0) ap.put("sticker_id", stickerId);
        if (fromGroup) ap.put("from_group", 1);
        if (!TextUtils.isEmpty(attachments)) ap.put("attachments", attachments);
        return new ApiRequest("board.addComment", ap, ApiRequest.HttpMethod.POST);
    }

    public static ApiRequest deleteComment(long groupId, long topicId, long commentId) {
        ApiParams ap = new ApiParams();
        ap.put("group_id", -groupId);
        ap.put("topic_id", topicId);
        ap.put("comment_id", commentId);
        return new ApiRequest("board.deleteComment", ap);
    }

    /**
     * Unlike deleteComment, this also passes the author's from_id and is routed to the
     * execute.board_deleteSpamComment script.
     */
    public static ApiRequest deleteSpamComment(long groupId, long fromId, long topicId, long commentId) {
        ApiParams ap = new ApiParams();
        ap.put("group_id", -groupId);
        ap.put("from_id", fromId);
        ap.put("topic_id", topicId);
        ap.put("comment_id", commentId);
        return new ApiRequest("execute.board_deleteSpamComment", ap);
    }

    public static ApiRequest editComment(long groupId, long topicId, long commentId, String message, String attachments) {
        ApiParams ap = new ApiParams();
        ap.put("group_id", -groupId);
        ap.put("topic_id", topicId);
        ap.put("comment_id", commentId);
        ap.put("text", message);
        if (!TextUtils.isEmpty(attachments)) ap.put("attachments", attachments);
        return new ApiRequest("board.editComment", ap, ApiRequest.HttpMethod.POST);
    }

    public static ApiRequest getComments(long groupId, long topicId, int offset, int count) {
        // Only the upper bound is clamped: 150 becomes 100, while zero or negative counts pass
        // through unchanged.
        int safeCount = count > 100 ? 100 : count;
        ApiParams ap = new ApiParams();
        ap.put("group_id", -groupId);
        ap.put("topic_id", topicId);
        ap.put("need_likes", 1);
        ap.put("offset", offset);
        ap.put("count", safeCount);
        ap.put("sort", "desc");
        ap.put("extended", 1);
        return new ApiRequest("board.getComments", ap);
    }

    public static ApiRequest getTopics(long groupId, int offset, int count) {
        ApiParams ap = new ApiParams();
        ap.put("group_id", -groupId);
        ap.put("offset", offset);
        ap.put("count", count);
        ap.put("extended", Boolean.TRUE);
        ap.put("preview", 2);
        return new ApiRequest("board.getTopics", ap);
    }

}
