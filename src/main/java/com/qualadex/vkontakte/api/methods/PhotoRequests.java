package com.qualadex.vkontakte.api.methods;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import com.qualadex.vkontakte.api.ApiParams;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiRequest.HttpMethod;
import com.qualadex.vkontakte.api.Utils;
import com.qualadex.vkontakte.api.model.Photo;

/**
 * Static factories that build ApiRequest objects for photo methods; none of them sends anything,
 * the caller runs the returned request.
 */
public class PhotoRequests {
	
	/**
	 * Copies a photo to a user's or community's photo album.
	 * @param ownerId Photo owner ID
	 * @param photoId Photo ID
	 * @param accessKey Access key
	 */
	public static ApiRequest copyPhoto(long ownerId, long photoId, String accessKey) {
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		params.put("photo_id", photoId);
		// An empty or null key is left out entirely rather than sent as an empty parameter.
		if(!TextUtils.isEmpty(accessKey)) {
			params.put("access_key", accessKey);
		}
		return new ApiRequest( "photos.copy", params );
	}
	
	/**
	 * Ids and keys are joined into two separate strings, so the two lists must be in the same
	 * order for each id to line up with its key.
	 */
	public static ApiRequest copyPhotos(long ownerId, List<Long> ids, List<String> accessKeys) {
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		params.put("photo_ids", Utils.joinLongs(ids));
		params.put("access_keys", Utils.joinStrings(accessKeys));
		return new ApiRequest( "execute.copyPhotos", params );
	}
	
	/**
	 * Creates an empty photo album.
	 * @param title Album title.
	 * @param description Album description.
	 */
	public static ApiRequest createAlbum(String title, String description) {
		ApiParams params = new ApiParams();
		params.put("title", title);
		params.put("description", description);
		return new ApiRequest( "photos.createAlbum", params );
	}
	
	/**
	 * Adds a new comment on the photo.
	 * @param ownerId ID of the user or community that owns the photo.
	 * @param photoId ID of the photo.
	 * @param message New comment text.
	 * @param attachments List of objects attached to the comment.
	 * @param stickerId Sticker iD.
	 * @param fromGroup Whether the comment is added on behalf of a community.
	 * @param accessKey Access key
	 */
	public static ApiRequest createComment(long ownerId, long photoId, String message, String attachments, long stickerId, boolean fromGroup, String accessKey) {
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		params.put("photo_id", photoId);
		params.put("message", message);
		// Zero or a negative sticker id means no sticker, and the parameter is left out.
		if(stickerId > 0)
			params.put("sticker_id", stickerId);
		// from_group is sent only when true; false is expressed by leaving it out.
		if(fromGroup)
			params.put("from_group", 1);
		if(!TextUtils.isEmpty(attachments))
			params.put("attachments", attachments);
		if(!TextUtils.isEmpty(accessKey))
			params.put("access_key", accessKey);
		// Sent as POST, since the message text can be long.
		return new ApiRequest( "photos.createComment", params, HttpMethod.POST );
	}
	
	/**
	 * Deletes a photo from a user album.
	 * @param ownerId ID of the user or community that owns the photo.
	 * @param photoId photo ID
	 */
	public static ApiRequest deletePhoto(long ownerId, long photoId) {
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		params.put("photo_id", photoId);
		return new ApiRequest( "photos.delete", params );
	}
	
	public static ApiRequest deleteAlbum(long ownerId, long albumId) {
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		params.put("album_id", albumId);
		return new ApiRequest( "photos.deleteAlbum", params );
	}
	
	public static ApiRequest deleteComment(long ownerId, long commentId) {
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		params.put("comment_id", commentId);
		return new ApiRequest( "photos.deleteComment", params );
	}
	
	public static ApiRequest deletePhotos(long ownerId, List<Long> ids) {
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		params.put("photo_ids", Utils.joinLongs(ids));
		return new ApiRequest( "execute.deletePhotos", params );
	}
	
	public static ApiRequest editComment(long ownerId, long commentId, String message, String attachments) {
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		params.put("comment_id", commentId);
		params.put("message", message);
		if(!TextUtils.isEmpty(attachments)) {
			params.put("attachments", attachments);
		}
		return new ApiRequest( "photos.editComment", params, HttpMethod.POST );
	}
	
	/**
	 * extended=1 and rev=1 are always set, so the photos come back with extra fields and in
	 * reverse order.
	 */
	public static ApiRequest getPhotos(long ownerId, long albumId) {
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		params.put("album_id", albumId);
		params.put("extended", 1);
		params.put("rev", 1);
		return new ApiRequest( "photos.get", params );
	}
	
	/**
	 * Same request as getPhotos, plus a count limit for a single page.
	 */
	public static ApiRequest getPhotosPage(long ownerId, long albumId, int count) {
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		params.put("album_id", albumId);
		params.put("count", count);
		params.put("extended", 1);
		params.put("rev", 1);
		return new ApiRequest( "photos.get", params );
	}
	
	public static ApiRequest getAlbums(long ownerId) {
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		params.put("need_system", Boolean.TRUE);
		params.put("need_covers", Boolean.TRUE);
		params.put("photo_sizes", Boolean.TRUE); // return photo sizes
		return new ApiRequest( "photos.getAlbums", params );
	}
	
	public static ApiRequest getAllPhotos(long ownerId) {
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		return new ApiRequest( "photos.getAll", params );
	}
	
	public static ApiRequest getPhotosByIds(String photos, boolean extended) {
		ApiParams params = new ApiParams();
		params.put("photos", photos);
		// The ternary always yields 1 here, because the branch runs only when extended is true;
		// false leaves the parameter out.
		if(extended)
			params.put("extended", extended ? 1 : 0);
		return new ApiRequest( "photos.getById", params, HttpMethod.POST );
	}
	
	public static ApiRequest getChatUploadServer(long chatId) {
		ApiParams params = new ApiParams();
		// The incoming id is shifted down by 2000000000. For example, 2000000005 becomes 5. A
		// value below that offset gives a negative chat_id.
		params.put("chat_id", chatId - 2000000000L );
		return new ApiRequest( "photos.getChatUploadServer", params );
	}
	
	/**
	 * Get comments list for photo.
	 * @param ownerId  ID of the user or community that owns the photo.
	 * @param photoId photo's ID. <i>(int.required)</i>.
	 * @param offset Offset for comments list. <i>(int.optional)</i>.
	 * @param count Number of comments to return max 100. <i>(int.optional)</i>.
	 * @param accessKey photos with a <i>private</i> privacy setting have an access key, that you must pass with this request
	 */
	public static ApiRequest getComments(long ownerId, long photoId, int offset, int count, String accessKey) {
		// Counts above 100 are clamped to 100. Zero and negative values are passed through
		// unchanged.
		if(count > 100)
			count = 100;
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		params.put("photo_id", photoId);
		params.put("need_likes", 1);
		params.put("offset", offset);
		params.put("count", count);
		params.put("sort", "desc");
		params.put("extended", 1);
		if(!TextUtils.isEmpty(accessKey))
			params.put("access_key", accessKey);
		return new ApiRequest( "photos.getComments", params );
	}
	
	/**
	 * Builds the "owner_id_photo_id" form, with "_accessKey" appended when present. For example,
	 * owner 10, id 20 and key "k" give "10_20_k".
	 */
	public static ApiRequest getPhoto(Photo photo) {
		ApiParams params = new ApiParams();
		String photos = Long.toString(photo.ownerId) + "_" + Long.toString(photo.id);
		if(!TextUtils.isEmpty(photo.accessKey))
			photos += "_" + photo.accessKey;
		params.put("photos", photos);
		params.put("extended", 1);
		return new ApiRequest( "photos.getById", params, HttpMethod.POST );
	}
	
	public static ApiRequest getMessagesUploadServer() {
		return new ApiRequest( "photos.getMessagesUploadServer");
	}
	
	public static ApiRequest getOwnerPhotoUploadServer(long ownerId) {
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		return new ApiRequest( "photos.getOwnerPhotoUploadServer", params );
	}
	
	/**
	 * Returns the server address for photo upload.
	 * @param albumId ID of the album to which the photo will be uploaded.
	 * @param ownerId ID of the user or community that owns the album.
	 */
	public static ApiRequest getUploadServer(long albumId, long ownerId) {
		ApiParams params = new ApiParams();
		params.put("album_id", albumId);
		params.put("owner_id", ownerId);
		return new ApiRequest( "photos.getUploadServer", params );
	}
	
	public static ApiRequest getWallUploadServer(long ownerId) {
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		return new ApiRequest( "photos.getWallUploadServer", params );
	}
	
	public static ApiRequest getAlbumPhotosAll(long ownerId, long aid) {
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		params.put("album_id", aid);
		params.put("rev", 1);
		return new ApiRequest("execute.getAlbumPhotos", params);
	}
	
	/**
	 * Saves photos after uploading.
	 * @param aid ID of the album to which the photo will be uploaded.
	 * @param oid ID of the user or community that owns the album.
	 * @param json Object received after the photo is uploaded to the server.
	 */
	public static ApiRequest savePhotos(long aid, long oid, String json) {
		ApiParams params = new ApiParams();
		params.put("album_id", aid);
		params.put("owner_id", oid);
		try {
			JSONObject jObject = new JSONObject(json);
			@SuppressWarnings( "unchecked" )
			Iterator<String> iter = jObject.keys();
			while (iter.hasNext()) {
			    String key = iter.next();
			    // getString converts non-string values to text. A key in the JSON that matches
			    // album_id or owner_id is put after them and, if put replaces, will override them.
			    params.put(key, jObject.getString(key));
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return new ApiRequest( "photos.save", params );
	}
	
	/**
	 * Same copying as savePhotos but with no owner or album; a parse failure throws an
	 * IllegalArgumentException.
	 */
	public static ApiRequest saveMessagesPhoto(String json) {
		ApiParams params = new ApiParams();
		try {
			JSONObject jObject = new JSONObject(json);
			@SuppressWarnings( "unchecked" )
			Iterator<String> iter = jObject.keys();
			while (iter.hasNext()) {
			    String key = iter.next();
			    params.put(key, jObject.getString(key));
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return new ApiRequest( "photos.saveMessagesPhoto", params );
	}
	
	/**
	 * Upload response keys are added after owner_id, so a JSON owner_id key comes later in order.
	 */
	public static ApiRequest saveOwnerPhoto(long oid, String json) {
		ApiParams params = new ApiParams();
		params.put("owner_id", oid);
		try {
			JSONObject jObject = new JSONObject(json);
			@SuppressWarnings( "unchecked" )
			Iterator<String> iter = jObject.keys();
			while (iter.hasNext()) {
			    String key = iter.next();
			    params.put(key, jObject.getString(key));
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return new ApiRequest( "photos.saveOwnerPhoto", params );
	}
	
	/**
	 * Same pattern as saveOwnerPhoto. On a parse error, an IllegalArgumentException is thrown.
	 */
	public static ApiRequest saveWallPhoto(long oid, String json) {
		ApiParams params = new ApiParams();
		params.put("owner_id", oid);
		try {
			JSONObject jObject = new JSONObject(json);
			@SuppressWarnings( "unchecked" )
			Iterator<String> iter = jObject.keys();
			while (iter.hasNext()) {
			    String key = iter.next();
			    params.put(key, jObject.getString(key));
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return new ApiRequest( "photos.saveWallPhoto", params );
	}
	
}
