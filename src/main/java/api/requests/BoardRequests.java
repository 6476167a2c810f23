/*
 * Builds discussion-board requests for topics and their comments. Every method takes the community
 * as a negative owner id and negates it for group_id, so passing -5 sends group_id 5, while a
 * positive value would send a negative group_id. Adding and editing comments go out as POST; the
 * rest use ApiRequest's default HTTP method.
 */
package api.requests;

import android.text.TextUtils;

import app.vk.api.ApiParams;
import app.vk.api.ApiRequest;

public class BoardRequests {
    public static ApiRequest addComment(long j, long j2, String str, String str2, long j3, boolean z) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("group_id", -j);
        apiParams.put("topic_id", j2);
        apiParams.put("text", str);
        // sticker_id is sent only for a positive id, so 0 means no sticker; from_group=1 is added
        // only when z is true, and attachments only when str2 is non-empty.
        if (j3 > 0) {
            apiParams.put("sticker_id", j3);
        }
        if (z) {
            apiParams.put("from_group", 1);
        }
        if (!TextUtils.isEmpty(str2)) {
            apiParams.put("attachments", str2);
        }
        return new ApiRequest("board.addComment", apiParams, ApiRequest.HttpMethod.POST);
    }

    public static ApiRequest deleteComment(long j, long j2, long j3) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("group_id", -j);
        apiParams.put("topic_id", j2);
        apiParams.put("comment_id", j3);
        return new ApiRequest("board.deleteComment", apiParams);
    }

    /**
     * Runs the execute.board_deleteSpamComment server procedure, which gets the author's from_id
     * in addition to the topic and comment ids.
     */
    public static ApiRequest deleteSpamComment(long j, long j2, long j3, long j4) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("group_id", -j);
        apiParams.put("from_id", j2);
        apiParams.put("topic_id", j3);
        apiParams.put("comment_id", j4);
        return new ApiRequest("execute.board_deleteSpamComment", apiParams);
    }

    public static ApiRequest editComment(long j, long j2, long j3, String str, String str2) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("group_id", -j);
        apiParams.put("topic_id", j2);
        apiParams.put("comment_id", j3);
        apiParams.put("text", str);
        if (!TextUtils.isEmpty(str2)) {
            apiParams.put("attachments", str2);
        }
        return new ApiRequest("board.editComment", apiParams, ApiRequest.HttpMethod.POST);
    }

    public static ApiRequest getComments(long j, long j2, int i, int i2) {
        // Caps the page size at 100: a request for 250 sends count 100, one for 40 sends 40; the
        // offset is not adjusted, and comments come newest first because of sort desc.
        int i3 = i2 > 100 ? 100 : i2;
        ApiParams apiParams = new ApiParams();
        apiParams.put("group_id", -j);
        apiParams.put("topic_id", j2);
        apiParams.put("need_likes", 1);
        apiParams.put("offset", i);
        apiParams.put("count", i3);
        apiParams.put("sort", "desc");
        apiParams.put("extended", 1);
        apiParams.put("fields", "photo_100,photo_200,status,online,sex,last_seen,common_count,online_mobile,online_app,is_friend");
        return new ApiRequest("board.getComments", apiParams);
    }

    public static ApiRequest getTopics(long j, int i, int i2) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("group_id", -j);
        apiParams.put("offset", i);
        apiParams.put("count", i2);
        apiParams.put("extended", Boolean.TRUE);
        apiParams.put("preview", 2);
        return new ApiRequest("board.getTopics", apiParams);
    }
}
