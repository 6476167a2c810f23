/*
 * Static factories that turn wall actions (reading, posting, editing, deleting, pinning,
 * commenting, reposting, subscribing) into ApiRequest objects for the caller to execute. Each
 * builder makes a fresh ApiParams, adds its required keys, and adds optional keys only when their
 * argument is set. Comment creation and editing and both wall.post builders pass HttpMethod.POST;
 * the others use ApiRequest's default method. repostAndMark is the one method that executes its
 * own request, and it updates the given Post in place once the call succeeds.
 */
package com.qualadex.vkontakte.api.methods;

import android.text.TextUtils;

import com.qualadex.vkontakte.api.ApiParams;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.model.Post;

public class WallRequests {

    public static ApiRequest createComment(long owner_id, long post_id, String message, String attachments, long sticker_id, long from_group){
        ApiParams params = new ApiParams();
        params.put("owner_id", owner_id);
        params.put("post_id", post_id);
        params.put("message", message);
        // sticker_id is sent only for positive ids; 0 or a negative value leaves the key out.
        if(sticker_id > 0) params.put("sticker_id", sticker_id);
        // The argument is sign-flipped when sent: from_group 123 goes out as -123, and 0 omits the
        // key.
        if(from_group != 0) params.put("from_group", -from_group);
        // attachments is left out when null or empty.
        if(!TextUtils.isEmpty(attachments)) params.put("attachments", attachments);
        return new ApiRequest("wall.createComment", params, ApiRequest.HttpMethod.POST);
    }

    public static ApiRequest deletePost(long owner_id, long post_id) {
        ApiParams params = new ApiParams();
        params.put("owner_id", owner_id);
        params.put("post_id", post_id);
        return new ApiRequest("wall.delete", params);
    }

    public static ApiRequest deleteComment(long owner_id, long comment_id) {
        ApiParams params = new ApiParams();
        params.put("owner_id", owner_id);
        params.put("comment_id", comment_id);
        return new ApiRequest("wall.deleteComment", params);
    }

    /**
     * Unlike deleteComment, this also sends the comment's author as from_id, and it targets the
     * execute.-prefixed method name.
     */
    public static ApiRequest deleteSpamComment(long owner_id, long from_id, long comment_id) {
        ApiParams params = new ApiParams();
        params.put("owner_id", owner_id);
        params.put("from_id", from_id);
        params.put("comment_id", comment_id);
        return new ApiRequest("execute.wall_deleteSpamComment", params);
    }

    public static ApiRequest editPost(long owner_id, long post_id, String message, String attachments) {
        ApiParams params = new ApiParams();
        params.put("owner_id", owner_id);
        params.put("post_id", post_id);
        params.put("message", message);
        // editPost sends attachments under the singular "attachment" key, while editComment uses
        // "attachments".
        if(!TextUtils.isEmpty(attachments)) params.put("attachment", attachments);
        return new ApiRequest("wall.edit", params);
    }

    public static ApiRequest editComment(long owner_id, long comment_id, String message, String attachments) {
        ApiParams params = new ApiParams();
        params.put("owner_id", owner_id);
        params.put("comment_id", comment_id);
        params.put("message", message);
        if(!TextUtils.isEmpty(attachments)) params.put("attachments", attachments);
        return new ApiRequest("wall.editComment", params, ApiRequest.HttpMethod.POST);
    }

    public static ApiRequest getWall(long owner_id, int offset, int count, String filter, boolean extended){
        ApiParams params = new ApiParams();
        params.put("owner_id", owner_id);
        params.put("offset", offset);
        params.put("count", count);
        // Only a null filter leaves the key out; an empty string is still sent.
        if(filter != null) params.put("filter", filter);
        // extended goes out as 1 when true and is omitted when false.
        if(extended) params.put("extended", 1);
        // Every call asks for this same fixed list of profile fields.
        params.put("fields",
                "photo_100,photo_200,status,online,sex,last_seen,common_count,online_mobile,online_app,is_friend");
        return new ApiRequest("wall.get", params);
    }

    /**
     * posts is passed through unchanged, so the caller must already have formatted the post ids.
     */
    public static ApiRequest getWallById(String posts, boolean extended){
        ApiParams params = new ApiParams();
        params.put("posts", posts);
        if(extended) params.put("extended", 1);
        return new ApiRequest("wall.getById", params);
    }

    /** @param count maximum is 100 */
    public static ApiRequest getComments(long owner_id, long post_id, int offset, int count){
        // Counts above 100 are clamped, so 250 becomes 100; zero and negative counts are sent as
        // given.
        if(count>100) count = 100;
        ApiParams params = new ApiParams();
        params.put("owner_id", owner_id);
        params.put("post_id", post_id);
        // Every call asks for likes, newest first, with extended data.
        params.put("need_likes", 1);
        params.put("offset", offset);
        params.put("count", count);
        params.put("sort", "desc");
        params.put("extended", 1);
        return new ApiRequest("wall.getComments", params);
    }

    public static ApiRequest pinPost(long owner_id, long post_id) {
        ApiParams params = new ApiParams();
        params.put("owner_id", owner_id);
        params.put("post_id", post_id);
        return new ApiRequest("wall.pin", params);
    }

    /**
     * Sends only owner and post id to wall.post; createPostWithOptions is the builder for message,
     * attachments, signing and scheduling.
     */
    public static ApiRequest createPost(long owner_id, long post_id) {
        ApiParams params = new ApiParams();
        params.put("owner_id", owner_id);
        params.put("post_id", post_id);
        return new ApiRequest("wall.post", params, ApiRequest.HttpMethod.POST);
    }

    public static ApiRequest createPostWithOptions(long owner_id, String message, String attachment,
                                                     boolean fromGroup, boolean signed, long publishDate) {
        ApiParams params = new ApiParams();
        params.put("owner_id", owner_id);
        // Message and attachment are each left out when null or empty.
        if(!TextUtils.isEmpty(message)) params.put("message", message);
        if(!TextUtils.isEmpty(attachment)) params.put("attachment", attachment);
        params.put("from_group", fromGroup? 1 : 0);
        // signed is 1 only when fromGroup and signed are both true; signed alone still sends 0.
        params.put("signed", fromGroup && signed? 1 : 0);
        // A publishDate of 0 leaves publish_date out.
        if(publishDate != 0)
            params.put("publish_date", publishDate);
        return new ApiRequest("wall.post", params, ApiRequest.HttpMethod.POST);
    }

    public static ApiRequest repost(String object, String message, Long group_id){
        ApiParams params = new ApiParams();
        params.put("object", object);
        if(!TextUtils.isEmpty(message)) params.put("message", message);
        // group_id is negated when sent, so 42 goes out as -42; the null check runs before
        // unboxing, and null omits the key.
        if(group_id != null) params.put("group_id", -group_id);
        return new ApiRequest("wall.repost", params);
    }

    public static void repostAndMark(final Post post, boolean isAds, final Runnable onDone){
        // Example: a post with ownerId -5 and id 10 gives "wall-5_10", or "wall_ads-5_10" when
        // isAds is true.
        String object = (isAds? "wall_ads" : "wall") + post.ownerId + "_" + post.id;
        ApiRequest r = repost(object, null, null);
        // Only onSuccess is overridden, so after a failed call the post is left unchanged and
        // onDone does not run.
        r.execute(new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // The repost is also mirrored as a like: the reposted and liked flags are both
                // set, and both counters go up by one.
                post.userReposted = true;
                post.repostsCount++;
                post.liked = true;
                post.likesCount++;
                if(onDone != null) onDone.run();
            }
        });
    }

    public static ApiRequest subscribe(long ownerId) {
        ApiParams params = new ApiParams();
        params.put("owner_id", ownerId);
        return new ApiRequest("wall.subscribe", params);
    }

    public static ApiRequest unpinPost(long owner_id, long post_id) {
        ApiParams params = new ApiParams();
        params.put("owner_id", owner_id);
        params.put("post_id", post_id);
        return new ApiRequest("wall.unpin", params);
    }

    public static ApiRequest unsubscribe(long ownerId) {
        ApiParams params = new ApiParams();
        params.put("owner_id", ownerId);
        return new ApiRequest("wall.unsubscribe", params);
    }
}
