/*
 * Builds ApiRequest objects for reading the newsfeed, its comments and recommendations, and for
 * banning or unbanning sources. Optional values are put into ApiParams only when non-empty. Paging
 * goes through a startFrom string that is likewise sent only when non-empty.
 */
package com.qualadex.vkontakte.api.methods;

import android.text.TextUtils;

import com.qualadex.vkontakte.api.ApiParams;
import com.qualadex.vkontakte.api.ApiRequest;

public class NewsfeedRequests {
    public static ApiRequest addBan(long ownerId) {
        ApiParams params = new ApiParams();
        // Positive owner ids go out as user_ids; any other id is negated into group_ids, so -42
        // becomes group_ids 42 and 0 becomes group_ids 0.
        if (ownerId > 0)
            params.put("user_ids", ownerId);
        else
            params.put("group_ids", -ownerId);
        return new ApiRequest("newsfeed.addBan", params);
    }

    public static ApiRequest deleteBan(long ownerId) {
        ApiParams params = new ApiParams();
        // Uses the same owner id split as addBan.
        if (ownerId > 0)
            params.put("user_ids", ownerId);
        else
            params.put("group_ids", -ownerId);
        return new ApiRequest("newsfeed.deleteBan", params);
    }

    public static ApiRequest getNewsfeed(String filters, String sourceIds, int count, String startFrom,
                                         String deviceInfo) {
        ApiParams params = new ApiParams();
        // filters is always sent, even when empty; sourceIds, startFrom and deviceInfo are
        // optional, and max_photos is fixed at 10.
        params.put("filters", filters);
        if (!TextUtils.isEmpty(sourceIds))
            params.put("source_ids", sourceIds);
        params.put("count", count);
        params.put("max_photos", 10);
        if (!TextUtils.isEmpty(startFrom))
            params.put("start_from", startFrom);
        params.put("fields", "photo_100,photo_200,status,online,sex,last_seen,common_count," +
                "online_mobile,online_app,is_friend");
        if (!TextUtils.isEmpty(deviceInfo))
            params.put("device_info", deviceInfo);
        return new ApiRequest("newsfeed.get", params);
    }
    public static ApiRequest getBanned() {
        ApiParams params = new ApiParams();
        params.put("extended", 1);
        params.put("fields", "photo_100,photo_200,status,online,sex,last_seen,common_count," +
                "online_mobile,online_app,is_friend");
        return new ApiRequest("newsfeed.getBanned", params);
    }
    public static ApiRequest getComments(int count, String startFrom) {
        ApiParams params = new ApiParams();
        params.put("count", count);
        params.put("filters", "post,photo,video,topic");
        // start_time is fixed at 1, each item asks for its last 3 comments, and the filters cover
        // posts, photos, videos and topics.
        params.put("start_time", 1L);
        params.put("last_comments_count", 3);
        params.put("fields", "photo_100,photo_200,status,online,sex,last_seen,common_count," +
                "online_mobile,online_app,is_friend");
        if (!TextUtils.isEmpty(startFrom))
            params.put("start_from", startFrom);
        return new ApiRequest("newsfeed.getComments", params);
    }
    public static ApiRequest getFromFriend(long ownerId, int count, String startFrom) {
        ApiParams params = new ApiParams();
        // ownerId goes out as user_id to the execute.newsfeed_getFromFriend script, with no sign
        // check like the ban methods.
        params.put("user_id", ownerId);
        params.put("count", count);
        if (!TextUtils.isEmpty(startFrom))
            params.put("start_from", startFrom);
        return new ApiRequest("execute.newsfeed_getFromFriend", params);
    }
    public static ApiRequest getRecommended(int count, String startFrom) {
        ApiParams params = new ApiParams();
        params.put("count", count);
        if (!TextUtils.isEmpty(startFrom))
            params.put("start_from", startFrom);
        return new ApiRequest("newsfeed.getRecommended", params);
    }
}
