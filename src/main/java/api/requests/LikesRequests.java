/*
 * Builds like requests and toggles likes on comments, posts and photos. The toggle methods read
 * the item's userLikes flag to choose likes.delete or likes.add and send the request. Only in
 * onResponse do they flip the flag, adjust the like count and run the caller's optional Runnable.
 * The local model is unchanged until a response arrives, and the callback picks its direction from
 * the flag at that moment, not from the flag when the request was built.
 */
package api.requests;

import android.text.TextUtils;

import app.vk.api.ApiParams;
import app.vk.api.ApiRequest;
import app.vk.api.ApiResponse;
import app.vk.model.Comment;
import app.vk.model.Photo;
import app.vk.model.Post;
import app.vk.model.Post2;

public class LikesRequests {
    /**
     * access_key is added only when non-empty; addLike and deleteLike take the same parameters and
     * differ only in the method name.
     */
    public static ApiRequest addLike(String str, long j, long j2, String str2) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("type", str);
        apiParams.put("owner_id", j);
        apiParams.put("item_id", j2);
        if (!TextUtils.isEmpty(str2)) {
            apiParams.put("access_key", str2);
        }
        return new ApiRequest("likes.add", apiParams);
    }

    public static ApiRequest deleteLike(String str, long j, long j2, String str2) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("type", str);
        apiParams.put("owner_id", j);
        apiParams.put("item_id", j2);
        if (!TextUtils.isEmpty(str2)) {
            apiParams.put("access_key", str2);
        }
        return new ApiRequest("likes.delete", apiParams);
    }

    /**
     * Pages go through the execute.getLikesList procedure with a fixed count of 100; friends_only
     * is sent as 1 or 0, and filter only when non-empty.
     */
    public static ApiRequest getLikes(String str, long j, long j2, String str2, boolean z, int i) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("type", str);
        apiParams.put("owner_id", j);
        apiParams.put("item_id", j2);
        if (!TextUtils.isEmpty(str2)) {
            apiParams.put("filter", str2);
        }
        apiParams.put("friends_only", z ? 1 : 0);
        apiParams.put("offset", i);
        apiParams.put("count", 100);
        return new ApiRequest("execute.getLikesList", apiParams);
    }

    /**
     * A null comment, or one with a null or empty threadKey, returns at once with no request and
     * no callback.
     */
    public static void toggleCommentLike(final Comment comment, final Runnable runnable) {
        ApiRequest apiRequestAddLike;
        if (comment == null || TextUtils.isEmpty(comment.threadKey)) {
            return;
        }
        // The like type depends on what kind of object the comment belongs to
        String str2;
        // Known thread keys map to their own comment types, so "photo" becomes "photo_comment";
        // any other key falls back to plain "comment".
        switch (comment.threadKey) {
            case "photo":
                str2 = "photo_comment";
                break;
            case "topic":
                str2 = "topic_comment";
                break;
            case "video":
                str2 = "video_comment";
                break;
            default:
                str2 = "comment";
                break;
        }
        // threadId is sent as the owner id and comment.id as the item id; no access key is passed.
        if (comment.userLikes) {
            apiRequestAddLike = deleteLike(str2, comment.threadId, comment.id, null);
        } else {
            apiRequestAddLike = addLike(str2, comment.threadId, comment.id, null);
        }
        apiRequestAddLike.send(new ApiRequest.ApiCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse) {
                Comment comment2 = comment;
                if (comment2.userLikes) {
                    comment2.userLikes = false;
                    // Each response moves likeCount by exactly one, so a liked comment with 5
                    // likes shows 4 after unliking, and an unliked one with 5 shows 6 after
                    // liking.
                    comment2.likeCount--;
                } else {
                    comment2.userLikes = true;
                    comment2.likeCount++;
                }
                Runnable runnable2 = runnable;
                if (runnable2 != null) {
                    runnable2.run();
                }
            }
        });
    }

    /**
     * post and post.post are dereferenced without checks, so both must be non-null; ad posts use
     * the type "post_ads" and all others use "post".
     */
    public static void toggleItemLike(final Post post, final Runnable runnable) {
        ApiRequest apiRequestAddLike;
        final Post2 post2 = post.post;
        String str = post.isAds() ? "post_ads" : "post";
        if (post2.userLikes) {
            apiRequestAddLike = deleteLike(str, post2.ownerId, post2.id, null);
        } else {
            apiRequestAddLike = addLike(str, post2.ownerId, post2.id, null);
        }
        apiRequestAddLike.send(new ApiRequest.ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (post2.userLikes) {
                    post2.userLikes = false;
                    Post2 post22 = post2;
                    post22.likesCount--;
                    // wasLiked is set to true on unlike and is never cleared in this class, so it
                    // stays true once the post has been unliked.
                    post22.wasLiked = true;
                } else {
                    post2.userLikes = true;
                    post2.likesCount++;
                }
                Runnable runnable2 = runnable;
                if (runnable2 != null) {
                    runnable2.run();
                }
            }
        });
    }

    public static void togglePhotoLike(final Photo photo, final Runnable runnable) {
        ApiRequest apiRequestAddLike;
        if (photo.userLikes) {
            // Photos pass their accessKey, which addLike and deleteLike send only when non-empty.
            apiRequestAddLike = deleteLike("photo", photo.ownerId, photo.id, photo.accessKey);
        } else {
            apiRequestAddLike = addLike("photo", photo.ownerId, photo.id, photo.accessKey);
        }
        apiRequestAddLike.send(new ApiRequest.ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (photo.userLikes) {
                    photo.userLikes = false;
                    Photo photo2 = photo;
                    photo2.likesCount--;
                } else {
                    photo.userLikes = true;
                    photo.likesCount++;
                }
                Runnable runnable2 = runnable;
                if (runnable2 != null) {
                    runnable2.run();
                }
            }
        });
    }

    /**
     * Same flow as toggleItemLike, but it takes the Post2 directly and uses the type "post" every
     * time, never "post_ads".
     */
    public static void togglePostLike(final Post2 post2, final Runnable runnable) {
        ApiRequest apiRequestAddLike;
        if (post2.userLikes) {
            apiRequestAddLike = deleteLike("post", post2.ownerId, post2.id, null);
        } else {
            apiRequestAddLike = addLike("post", post2.ownerId, post2.id, null);
        }
        apiRequestAddLike.send(new ApiRequest.ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (post2.userLikes) {
                    post2.userLikes = false;
                    Post2 post22 = post2;
                    post22.likesCount--;
                    post22.wasLiked = true;
                } else {
                    post2.userLikes = true;
                    post2.likesCount++;
                }
                Runnable runnable2 = runnable;
                if (runnable2 != null) {
                    runnable2.run();
                }
            }
        });
    }
}
