/*
 * Builds likes.add, likes.delete and execute.getLikesList requests as ApiRequest objects, and
 * offers toggle helpers for comments, feed items, photos and posts. Each toggle picks delete or
 * add from the model's current liked flag and executes the request. In the onResponse callback it
 * flips that flag, moves the like counter by one and then runs the optional onDone. The models are
 * changed in place, so anything showing them sees the new state by the time onDone runs.
 */
package com.qualadex.vkontakte.api.methods;

import android.text.TextUtils;

import com.qualadex.vkontakte.api.ApiParams;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.model.Comment;
import com.qualadex.vkontakte.api.model.FeedItem;
import com.qualadex.vkontakte.api.model.Photo;
import com.qualadex.vkontakte.api.model.Post;

public class LikeRequests {
    /**
     * The access key is sent only when non-empty; the comment, feed item and post toggles pass
     * null, so only togglePhotoLike can supply one.
     */
    public static ApiRequest addLike(String type, long ownerId, long itemId, String accessKey) {
        ApiParams params = new ApiParams();

        params.put("type", type);
        params.put("owner_id", ownerId);
        params.put("item_id", itemId);
        if (!TextUtils.isEmpty(accessKey))
            params.put("access_key", accessKey);

        return new ApiRequest("likes.add", params);
    }

    /**
     * Takes the same arguments as addLike and differs only in the method name, so a change to the
     * parameter set belongs in both.
     */
    public static ApiRequest deleteLike(String type, long ownerId, long itemId, String accessKey) {
        ApiParams params = new ApiParams();

        params.put("type", type);
        params.put("owner_id", ownerId);
        params.put("item_id", itemId);
        if (!TextUtils.isEmpty(accessKey))
            params.put("access_key", accessKey);

        return new ApiRequest("likes.delete", params);
    }

    /**
     * Pages through likers a fixed 100 at a time, so callers step offset by hand, e.g. 0, 100,
     * 200. friendsOnly is sent as 1 or 0, and a null or empty filter is left out.
     */
    public static ApiRequest getLikesList(String type, long ownerId,
                                          long itemId, String filter,
                                          boolean friendsOnly, int offset) {
        ApiParams params = new ApiParams();
        params.put("type", type);
        params.put("owner_id", ownerId);
        params.put("item_id", itemId);
        if (!TextUtils.isEmpty(filter))
            params.put("filter", filter);
        params.put("friends_only", friendsOnly ? 1 : 0);
        params.put("offset", offset);
        params.put("count", 100);
        return new ApiRequest("execute.getLikesList", params);
    }
    public static void toggleAttachmentLike(final Comment comment, final Runnable onDone) {
        // The empty check also keeps a null commentType away from the string switch below, which
        // would throw on null.
        if (comment == null || TextUtils.isEmpty(comment.commentType))
            return;

        // Any commentType other than photo, video or topic keeps the plain comment type.
        String attachmentType = "comment";
        switch (comment.commentType) {
            case "photo":
                attachmentType = "photo_comment";
                break;
            case "video":
                attachmentType = "video_comment";
                break;
            case "topic":
                attachmentType = "topic_comment";
                break;
        }

        ApiRequest request = comment.userLikes ?
                deleteLike(attachmentType, comment.ownerId, comment.id, null)
                : addLike(attachmentType, comment.ownerId, comment.id, null);
        request.execute(new ApiCallback() {
            @Override
            public void onResponse(ApiResponse result) {
                // The flag is read again here, when the callback runs, rather than reusing the
                // value that chose delete or add, so the flip follows whatever the model holds at
                // that moment.
                if (comment.userLikes) {
                    comment.userLikes = false;
                    comment.likesCount--;
                } else {
                    comment.userLikes = true;
                    comment.likesCount++;
                }

                if (onDone != null)
                    onDone.run();
            }
        });
    }
    public static void toggleFeedItemLike(final FeedItem feedItem, final Runnable onDone) {
        final Post post = feedItem.post;
        // Ad items are liked under the post_ads type; every other feed item uses post, with the
        // same owner and id either way.
        String postType = feedItem.isAd() ? "post_ads" : "post";

        ApiRequest request = post.liked ? deleteLike(postType, post.ownerId, post.id, null)
                : addLike(postType, post.ownerId, post.id, null);
        request.execute(new ApiCallback() {
            @Override
            public void onResponse(ApiResponse result) {
                if (post.liked) {
                    post.liked = false;
                    post.likesCount--;
                    // justUnliked is set only on the unlike path, and nothing in this class clears
                    // it.
                    post.justUnliked = true;
                } else {
                    post.liked = true;
                    post.likesCount++;
                }
                if (onDone != null)
                    onDone.run();
            }
        });
    }
    public static void togglePhotoLike(final Photo photo, final Runnable onDone) {
        // The photo's own access key is passed through, and it is sent only when non-empty.
        ApiRequest request = photo.liked ? deleteLike("photo", photo.ownerId, photo.id, photo.accessKey)
                : addLike("photo", photo.ownerId, photo.id, photo.accessKey);
        request.execute(new ApiCallback() {
            @Override
            public void onResponse(ApiResponse result) {
                if (photo.liked) {
                    photo.liked = false;
                    photo.likesCount--;
                } else {
                    photo.liked = true;
                    photo.likesCount++;
                }
                if (onDone != null)
                    onDone.run();
            }
        });
    }
    /**
     * Same flow as toggleFeedItemLike but always with type post, so ad items need the feed item
     * variant.
     */
    public static void togglePostLike(final Post post, final Runnable onDone) {
        ApiRequest request = post.liked ? deleteLike("post", post.ownerId, post.id, null)
                : addLike("post", post.ownerId, post.id, null);
        request.execute(new ApiCallback() {
            @Override
            public void onResponse(ApiResponse result) {
                if (post.liked) {
                    post.liked = false;
                    post.likesCount--;
                    post.justUnliked = true;
                } else {
                    post.liked = true;
                    post.likesCount++;
                }
                if (onDone != null)
                    onDone.run();
            }
        });
    }
}
