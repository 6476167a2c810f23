/*
 * Builds ApiRequest objects for newsfeed calls. Each method fills a new ApiParams and names one
 * newsfeed or execute method, and adds paging cursors only when they are non-empty, so a first
 * page is requested by passing null or an empty string. The two ban methods choose the parameter
 * key from the sign of an owner id.
 */
package api.requests;

import android.text.TextUtils;

import api.client.ApiParams;
import api.client.ApiRequest;

public class NewsfeedRequests {
    public static ApiRequest addBan(long ownerId) {
        ApiParams params = new ApiParams();
        // Positive ids are sent as user_ids. Zero and negative ids go to group_ids with the sign
        // flipped, so -42 sends group_ids=42 and 0 sends group_ids=0.
        if(ownerId > 0)
            params.put("user_ids", ownerId);
        else
            params.put("group_ids", -ownerId);
        return new ApiRequest("newsfeed.addBan", params);
    }

    public static ApiRequest deleteBan(long ownerId) {
        ApiParams params = new ApiParams();
        // This uses the same sign rule as addBan, so a ban made there is undone here by passing
        // the same value.
        if(ownerId > 0)
            params.put("user_ids", ownerId);
        else
            params.put("group_ids", -ownerId);
        return new ApiRequest("newsfeed.deleteBan", params);
    }

    public static ApiRequest getNewsfeed(String filters, String next_from, int count, String start_from,
                                         String lat_long) {
        ApiParams params = new ApiParams();
        params.put("filters", filters);
        // The next_from argument is sent under the source_ids key, and only when it is non-empty.
        if(!TextUtils.isEmpty(next_from))
            params.put("source_ids", next_from);
        params.put("count", count);
        // max_photos is fixed at 10 for every feed page.
        params.put("max_photos", 10);
        if(!TextUtils.isEmpty(start_from))
            params.put("start_from", start_from);
        params.put("fields", "photo_100,photo_200,status,online,sex,last_seen,common_count," +
                "online_mobile,online_app,is_friend");
        if(!TextUtils.isEmpty(lat_long))
            params.put("device_info", lat_long);
        return new ApiRequest("newsfeed.get", params);
    }

    public static ApiRequest getBanned() {
        ApiParams params = new ApiParams();
        params.put("extended", 1);
        params.put("fields", "photo_100,photo_200,status,online,sex,last_seen,common_count," +
                "online_mobile,online_app,is_friend");
        return new ApiRequest("newsfeed.getBanned", params);
    }

    public static ApiRequest getComments(int count, String start_from) {
        ApiParams params = new ApiParams();
        params.put("count", count);
        params.put("filters", "post,photo,video,topic");
        // start_time is fixed at 1 and last_comments_count at 3, rather than taken from the
        // caller.
        params.put("start_time", 1l);
        params.put("last_comments_count", 3);
        params.put("fields", "photo_100,photo_200,status,online,sex,last_seen,common_count," +
                "online_mobile,online_app,is_friend");
        if(!TextUtils.isEmpty(start_from))
            params.put("start_from", start_from);
        return new ApiRequest("newsfeed.getComments", params);
    }

    public static ApiRequest getFromFriend(long id, int count, String start_from) {
        ApiParams params = new ApiParams();
        params.put("user_id", id);
        params.put("count", count);
        if(!TextUtils.isEmpty(start_from))
            params.put("start_from", start_from);
        // This goes through an execute method, with the friend's id sent as user_id.
        return new ApiRequest("execute.newsfeed_getFromFriend", params);
    }

    public static ApiRequest getRecommended(int count, String start_from) {
        ApiParams params = new ApiParams();
        params.put("count", count);
        if(!TextUtils.isEmpty(start_from))
            params.put("start_from", start_from);
        return new ApiRequest("newsfeed.getRecommended", params);
    }
}
