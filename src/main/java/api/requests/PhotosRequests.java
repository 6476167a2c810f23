/*
 * Static factories for photo API requests. Each method fills a fresh ApiParams and wraps it in an
 * ApiRequest for one photos or execute method, so calls are independent of each other. The save
 * methods take a JSON string, parse it as an object and copy each of its top-level keys into the
 * params, after any ids they put first. Optional strings such as access keys and attachments are
 * left out when empty. createComment, editComment and getPhotoById use POST.
 */
package api.requests;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import api.client.ApiParams;
import api.client.ApiRequest;
import api.client.CounterFormatter;
import app.vk.model.Photo;

public class PhotosRequests {
    public static ApiRequest copyPhoto(long ownerId, long photoId, String accessKey) {
        ApiParams params = new ApiParams();
        params.put("owner_id", ownerId);
        params.put("photo_id", photoId);
        // The access key is sent only when non-empty, so photos that need none go out with only
        // the owner and photo id.
        if(!TextUtils.isEmpty(accessKey))
            params.put("access_key", accessKey);
        return new ApiRequest("photos.copy", params);
    }

    public static ApiRequest copyPhotos(long ownerId, List<Long> ids, List<String> accessKeys) {
        ApiParams params = new ApiParams();
        params.put("owner_id", ownerId);
        params.put("photo_ids", CounterFormatter.joinIds(ids));
        // The ids and the access keys are joined by separate CounterFormatter calls and sent as
        // two values, photo_ids and access_keys.
        params.put("access_keys", CounterFormatter.joinStrings(accessKeys));
        return new ApiRequest("execute.copyPhotos", params);
    }

    public static ApiRequest createAlbum(String title, String description) {
        ApiParams params = new ApiParams();
        params.put("title", title);
        params.put("description", description);
        return new ApiRequest("photos.createAlbum", params);
    }

    public static ApiRequest createComment(long ownerId, long photoId, String message, String attach,
                                           long stickerId, boolean group, String access_key) {
        ApiParams params = new ApiParams();
        params.put("owner_id", ownerId);
        params.put("photo_id", photoId);
        params.put("message", message);
        // stickerId is sent only when positive, so 0 means no sticker, and from_group=1 is added
        // only when group is true. message is always put, even when empty.
        if(stickerId > 0)
            params.put("sticker_id", stickerId);
        if(group)
            params.put("from_group", 1);
        if(!TextUtils.isEmpty(attach))
            params.put("attachments", attach);
        if(!TextUtils.isEmpty(access_key))
            params.put("access_key", access_key);
        // POST is requested here, as it is in editComment.
        return new ApiRequest("photos.createComment", params, ApiRequest.HttpMethod.POST);
    }

    public static ApiRequest deletePhoto(long ownerId, long photoId) {
        ApiParams params = new ApiParams();
        params.put("owner_id", ownerId);
        params.put("photo_id", photoId);
        return new ApiRequest("photos.delete", params);
    }

    public static ApiRequest deleteAlbum(long ownerId, long albumId) {
        ApiParams params = new ApiParams();
        params.put("owner_id", ownerId);
        params.put("album_id", albumId);
        return new ApiRequest("photos.deleteAlbum", params);
    }

    public static ApiRequest deleteComment(long ownerId, long commentId) {
        ApiParams params = new ApiParams();
        params.put("owner_id", ownerId);
        params.put("comment_id", commentId);
        return new ApiRequest("photos.deleteComment", params);
    }

    public static ApiRequest deletePhotos(long ownerId, List<Long> ids) {
        ApiParams params = new ApiParams();
        params.put("owner_id", ownerId);
        params.put("photo_ids", CounterFormatter.joinIds(ids));
        return new ApiRequest("execute.deletePhotos", params);
    }

    public static ApiRequest editComment(long ownerId, long commentId, String text, String attach) {
        ApiParams params = new ApiParams();
        params.put("owner_id", ownerId);
        params.put("comment_id", commentId);
        params.put("message", text);
        if(!TextUtils.isEmpty(attach))
            params.put("attachments", attach);
        return new ApiRequest("photos.editComment", params, ApiRequest.HttpMethod.POST);
    }

    public static ApiRequest getAlbumPhotoList(long ownerId, long albumId) {
        ApiParams params = new ApiParams();
        params.put("owner_id", ownerId);
        params.put("album_id", albumId);
        params.put("extended", 1);
        // rev=1 is always sent, and extended=1 asks for extra data for each photo.
        params.put("rev", 1);
        return new ApiRequest("photos.get", params);
    }

    public static ApiRequest getAlbums(long ownerId) {
        ApiParams params = new ApiParams();
        params.put("owner_id", ownerId);
        // These flags are passed as Boolean.TRUE objects instead of the integer 1 used for flags
        // elsewhere, so how they appear in the request depends on how ApiParams writes a Boolean.
        params.put("need_system", Boolean.TRUE);
        params.put("need_covers", Boolean.TRUE);
        params.put("photo_sizes", Boolean.TRUE);
        return new ApiRequest("photos.getAlbums", params);
    }

    public static ApiRequest getAllPhotos(long ownerId) {
        ApiParams params = new ApiParams();
        params.put("owner_id", ownerId);
        return new ApiRequest("photos.getAll", params);
    }

    public static ApiRequest getChatUploadServer(long chatId) {
        ApiParams params = new ApiParams();
        // chatId arrives in the offset numbering, and 2000000000 is subtracted as in the messages
        // chat methods.
        params.put("chat_id", (chatId - 2000000000l));
        return new ApiRequest("photos.getChatUploadServer", params);
    }

    public static ApiRequest getComments(long ownerId, long photoId, int offset, int count,
                                        String accessKey) {
        // count is capped at 100, so 250 becomes 100, while 40 and negative values pass through
        // unchanged.
        count = count > 100 ? 100 : count;
        ApiParams params = new ApiParams();
        params.put("owner_id", ownerId);
        params.put("photo_id", photoId);
        params.put("need_likes", 1);
        params.put("offset", offset);
        params.put("count", count);
        params.put("sort", "desc");
        params.put("extended", 1);
        params.put("fields", "photo_100,photo_200,status,online,sex,last_seen,common_count," +
                "online_mobile,online_app,is_friend");
        if(!TextUtils.isEmpty(accessKey))
            params.put("access_key", accessKey);
        return new ApiRequest("photos.getComments", params);
    }

    public static ApiRequest getPhotoById(Photo photo) {
        ApiParams params = new ApiParams();
        // The photos value is ownerId_id, with _accessKey appended only when the photo has one.
        // For example, photo 5 of owner -12 with key abc gives -12_5_abc.
        String str = Long.toString(photo.ownerId) + "_" + Long.toString(photo.id);
        params.put("photos", TextUtils.isEmpty(photo.accessKey) ? str : str + "_" + photo.accessKey);
        params.put("extended", 1);
        return new ApiRequest("photos.getById", params, ApiRequest.HttpMethod.POST);
    }

    public static ApiRequest getOwnerPhotoUploadServer(long id) {
        ApiParams params = new ApiParams();
        params.put("owner_id", id);
        return new ApiRequest("photos.getOwnerPhotoUploadServer", params);
    }

    public static ApiRequest getUploadServer(long albumId, long groupId) {
        ApiParams params = new ApiParams();
        params.put("album_id", albumId);
        // The groupId argument is sent unchanged as owner_id, next to the album id.
        params.put("owner_id", groupId);
        return new ApiRequest("photos.getUploadServer", params);
    }

    public static ApiRequest getWallUploadServer(long groupId) {
        ApiParams params = new ApiParams();
        params.put("owner_id", groupId);
        return new ApiRequest("photos.getWallUploadServer", params);
    }

    public static ApiRequest getAlbumPhotos(long ownerId, long albumId) {
        ApiParams params = new ApiParams();
        params.put("owner_id", ownerId);
        params.put("album_id", albumId);
        params.put("rev", 1);
        // Unlike getAlbumPhotoList, this goes through an execute method and sends no extended
        // flag.
        return new ApiRequest("execute.getAlbumPhotos", params);
    }

    public static ApiRequest reportPhoto(long ownerId, long photoId, int reason) {
        ApiParams params = new ApiParams();
        params.put("owner_id", ownerId);
        params.put("photo_id", photoId);
        // reason is passed through as given, and no range is checked here.
        params.put("reason", reason);
        return new ApiRequest("photos.report", params);
    }

    public static ApiRequest reportComment(long ownerId, long commentId, int reason) {
        ApiParams params = new ApiParams();
        params.put("owner_id", ownerId);
        params.put("comment_id", commentId);
        params.put("reason", reason);
        return new ApiRequest("photos.reportComment", params);
    }

    public static ApiRequest savePhotos(long albumId, long ownerId, String saveJson) {
        ApiParams params = new ApiParams();
        params.put("album_id", albumId);
        params.put("owner_id", ownerId);
        try {
            // saveJson must be a JSON object, and each of its top-level keys is copied with
            // jobj.getString after album_id and owner_id. If parsing or any getString call fails,
            // the exception is printed and the request is still returned with whatever params were
            // put before the failure.
            JSONObject jobj = new JSONObject(saveJson);
            for(Iterator<String> keys = jobj.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, jobj.getString(key));
            }
        } catch (Exception e) {e.printStackTrace(); }
        return new ApiRequest("photos.save", params);
    }

    public static ApiRequest saveMessagesPhoto(String saveJson) {
        ApiParams params = new ApiParams();
        try {
            // This is the same copy loop as savePhotos but with no ids of its own, so every
            // parameter comes from saveJson, and a parse failure yields a request with no params.
            JSONObject jobj = new JSONObject(saveJson);
            for(Iterator<String> keys = jobj.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, jobj.getString(key));
            }
        } catch (Exception e) {e.printStackTrace(); }
        return new ApiRequest("photos.saveMessagesPhoto", params);
    }

    public static ApiRequest getMessagesUploadServer() {
        // The request needs no parameters, so the params-less constructor is used.
        return new ApiRequest("photos.getMessagesUploadServer");
    }

    public static ApiRequest saveOwnerPhoto(long ownerId, String saveJson) {
        ApiParams params = new ApiParams();
        params.put("owner_id", ownerId);
        try {
            // owner_id is put first and then each key from saveJson is copied. A failure is
            // printed, and the partly filled request is still returned.
            JSONObject jobj = new JSONObject(saveJson);
            for(Iterator<String> keys = jobj.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, jobj.getString(key));
            }
        } catch (Exception e) {e.printStackTrace(); }
        return new ApiRequest("photos.saveOwnerPhoto", params);
    }

    public static ApiRequest saveWallPhoto(long ownerId, String saveJson) {
        ApiParams params = new ApiParams();
        params.put("owner_id", ownerId);
        try {
            // This follows the same pattern as saveOwnerPhoto, ending at photos.saveWallPhoto.
            JSONObject jobj = new JSONObject(saveJson);
            for(Iterator<String> keys = jobj.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, jobj.getString(key));
            }
        } catch (Exception e) {e.printStackTrace(); }
        return new ApiRequest("photos.saveWallPhoto", params);
    }
}
