/*
 * Builds wall post and comment requests as ApiParams wrapped in ApiRequest objects. Optional
 * values are added only when set. Group ids that come in as negative owner ids are negated before
 * sending. Most requests are returned unsent. repostAndMark is the exception: it queues its
 * request, and on a response it changes the given Post2 in place before calling the caller's
 * callback. Creating or editing comments and posting use POST; the rest use the ApiRequest
 * default.
 */
package api.requests;

import android.text.TextUtils;

import app.vk.model.Post2;
import api.ApiParams;
import api.ApiRequest;
import api.ApiResponse;

public class WallRequests {

	public static ApiRequest createComment(long ownerId, long postId, String text, String attachment, long stickerID, long fromGroupId){
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		params.put("post_id", postId);
		params.put("text", text);
		// Zero or negative sticker ids are left out, so the comment is sent as plain text.
		if(stickerID>0)
			params.put("sticker_id", stickerID);
		if(fromGroupId!=0)
			params.put("from_group", -fromGroupId);
		if (!TextUtils.isEmpty(attachment))
			params.put("attachments", attachment);
		return new ApiRequest("wall.createComment", params, ApiRequest.HttpMethod.POST);
	}

	public static ApiRequest deleteWallPost(long ownerId, long postId){
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		params.put("post_id", postId);
		return new ApiRequest("wall.delete", params);
	}

	public static ApiRequest deleteComment(long ownerId, long commentId){
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		params.put("comment_id", commentId);
		return new ApiRequest("wall.deleteComment", params);
	}

	public static ApiRequest deleteSpamComment(long ownerId, long authorId, long commentId){
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		params.put("from_id", authorId);
		params.put("comment_id", commentId);
		return new ApiRequest("execute.wall_deleteSpamComment", params);
	}

	public static ApiRequest editWallPost(long ownerId, long postId, String message, String attachment){
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		params.put("post_id", postId);
		params.put("message", message);
		if (!TextUtils.isEmpty(attachment))
			params.put("attachment", attachment);
		return new ApiRequest("wall.edit", params);
	}

	public static ApiRequest editComment(long ownerId, long commentId, String text, String attachment){
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		params.put("comment_id", commentId);
		params.put("message", text);
		if (!TextUtils.isEmpty(attachment))
			params.put("attachments", attachment);
		return new ApiRequest("wall.editComment", params, ApiRequest.HttpMethod.POST);
	}

	public static ApiRequest getWall(long id, int offset, int count, String filter, boolean extended){
		ApiParams params = new ApiParams();
		params.put("owner_id", id);
		params.put("offset", offset);
		params.put("count", count);
		// A null filter is left out, so the server default applies.
		if(filter!=null)
			params.put("filter", filter);
		if(extended)
			params.put("extended", 1);
		params.put("fields", "photo_100,photo_200,status,online,sex,last_seen,common_count,online_mobile,online_app,is_friend");
		return new ApiRequest("wall.get", params);
	}

	public static ApiRequest getPostsById(String id, boolean extended){
		ApiParams params = new ApiParams();
		params.put("posts", id);
		if(extended)
			params.put("extended", 1);
		return new ApiRequest("wall.getById", params);
	}

	public static ApiRequest getComments(long wallID, long postID, int offset, int count){
		// Caps the page at 100, so 150 becomes 100; smaller or negative values pass through
		// unchanged.
		count=count>100 ? 100 : count;
		ApiParams params = new ApiParams();
		params.put("owner_id", wallID);
		params.put("post_id", postID);
		params.put("need_likes", 1);
		params.put("offset", offset);
		params.put("count", count);
		// Newest comments come first; each thread also returns up to 10 replies, and likes and
		// author profile fields are included.
		params.put("sort", "desc");
		params.put("extended", 1);
		params.put("fields", "photo_100,photo_200,status,online,sex,last_seen,common_count,online_mobile,online_app,is_friend");
		params.put("thread_items_count", 10);
		return new ApiRequest("wall.getComments", params);
	}

	public static ApiRequest pinPost(long ownerId, long postId){
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		params.put("post_id", postId);
		return new ApiRequest("wall.pin", params);
	}

	public static ApiRequest publishPost(long ownerId, long postId) {
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		params.put("post_id", postId);
		return new ApiRequest("wall.post", params, ApiRequest.HttpMethod.POST);
	}

	public static ApiRequest createPost(long wall, String message, String attachment, boolean fromGroup, boolean asGroup, long publishDate){
		ApiParams params = new ApiParams();
		params.put("owner_id", wall);
		// An empty message is left out, so a post may carry only an attachment.
		if(!TextUtils.isEmpty(message))
			params.put("message", message);
		if (!TextUtils.isEmpty(attachment))
			params.put("attachment", attachment);
		params.put("from_group", fromGroup ? 1 : 0);
		// Signed is 1 only when posting on a group's behalf and asGroup is also set; asGroup alone
		// has no effect.
		params.put("signed", fromGroup && asGroup ? 1 : 0);
		// A publish date of 0 means publish now, so the key is left out.
		if(publishDate!=0)
			params.put("publish_date", publishDate);
		return new ApiRequest("wall.post", params, ApiRequest.HttpMethod.POST);
	}

	public static ApiRequest reportPost(long wall, long id, int reason){
		ApiParams params = new ApiParams();
		params.put("owner_id", wall);
		params.put("post_id", id);
		params.put("reason", reason);
		return new ApiRequest("wall.reportPost", params);
	}

	public static ApiRequest reportComment(long wall, long id, int reason){
		ApiParams params = new ApiParams();
		params.put("owner_id", wall);
		params.put("comment_id", id);
		params.put("reason", reason);
		return new ApiRequest("wall.reportComment", params);
	}

	public static ApiRequest repost(String object, String message, Long gid){
		ApiParams params = new ApiParams();
		params.put("object", object);
		if(!TextUtils.isEmpty(message))
			params.put("message", message);
		if(gid!=null)
			params.put("group_id", -gid.longValue());
		return new ApiRequest("wall.repost", params);
	}

	public static void repostAndMark(Post2 post, boolean ads, Runnable onSuccess){
		// The object id is the prefix plus "owner_id" plus the post id, so owner -1, post 42 gives
		// "wall-1_42", or "wall_ads-1_42" when ads is set.
		repost((ads ? "wall_ads" : "wall")+post.ownerId+"_"+post.id, null, null).enqueue(new ApiRequest.ApiCallback(){
			@Override
			public void onResponse(ApiResponse response){
				// A response marks the post as both reposted and liked and adds one to each
				// counter locally, with no fresh read from the server; onSuccess runs only after
				// these updates.
				post.reposted=true;
				post.repostCount++;
				post.liked=true;
				post.likeCount++;
				if(onSuccess!=null)
					onSuccess.run();
			}
		});
	}

	public static ApiRequest subscribeToWall(long ownerId){
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		return new ApiRequest("wall.subscribe", params);
	}

	public static ApiRequest unpinPost(long ownerId, long postId){
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		params.put("post_id", postId);
		return new ApiRequest("wall.unpin", params);
	}

	public static ApiRequest unsubscribeFromWall(long ownerId){
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		return new ApiRequest("wall.unsubscribe", params);
	}

}
