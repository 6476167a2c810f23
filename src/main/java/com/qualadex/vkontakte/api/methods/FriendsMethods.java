/*
 * Builds friend requests: adding and removing, listing, suggestions and incoming requests. Two
 * methods embed the user id directly in a script passed as the code parameter of the plain execute
 * method, so one request fetches the id list and then the user profiles with a fixed field set.
 * getOnlineFriends also reads Session.getUserId to decide which script to send.
 */
package com.qualadex.vkontakte.api.methods;

import android.text.TextUtils;

import com.qualadex.vkontakte.api.ApiParams;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.Utils;

import java.util.List;

public class FriendsMethods {

    /**
     * text is optional: null or empty omits it, so only user_id is sent.
     */
    public static ApiRequest addFriend(long userId, String text) {
        ApiParams ap = new ApiParams();
        ap.put("user_id", userId);
        if (!TextUtils.isEmpty(text)) ap.put("text", text);
        return new ApiRequest("friends.add", ap);
    }

    public static ApiRequest deleteFriend(long userId) {
        ApiParams ap = new ApiParams();
        ap.put("user_id", userId);
        return new ApiRequest("friends.delete", ap);
    }

    /**
     * Bulk removal joins the ids with Utils.joinLongs and runs the execute.friendsDelete script.
     */
    public static ApiRequest deleteFriends(List<Long> userIds) {
        ApiParams ap = new ApiParams();
        ap.put("user_ids", Utils.joinLongs(userIds));
        return new ApiRequest("execute.friendsDelete", ap);
    }

    public static ApiRequest getFriends(long userId, String fields) {
        ApiParams ap = new ApiParams();
        ap.put("user_id", userId);
        ap.put("order", "hints");
        if (!TextUtils.isEmpty(fields)) ap.put("fields", fields);
        return new ApiRequest("friends.get", ap);
    }

    public static ApiRequest getMutualFriends(long userId) {
        // The user id is concatenated unquoted into target_uid, so 5 yields target_uid:5. The
        // inner getMutual result feeds users.get as user_ids.
        String execute = "return API.users.get({user_ids:API.friends.getMutual({target_uid:" + userId + "}),fields:\"photo_100,status,online,sex,last_seen,common_count,online_mobile,online_app\"});";
        ApiParams ap = new ApiParams();
        ap.put("code", execute);
        return new ApiRequest("execute", ap);
    }

    public static ApiRequest getOnlineFriends(long userId) {
        // only the current user's own friends are ordered by hints
        String executeOnlineMy = "return API.users.get({user_ids:API.friends.getOnline({user_id:\"" + userId + "\",order:\"hints\"}),fields:\"photo_100,status,online,sex,last_seen,common_count,online_mobile,online_app\"});";
        // Here the id is quoted inside the script, so 5 becomes user_id:"5".
        String executeOnlineOther = "return API.users.get({user_ids:API.friends.getOnline({user_id:\"" + userId + "\"}),fields:\"photo_100,status,online,sex,last_seen,common_count,online_mobile,online_app\"});";
        // The choice is made when the request is built, by comparing against Session.getUserId at
        // that moment.
        String execute = userId != Session.getUserId() ? executeOnlineOther : executeOnlineMy;
        ApiParams ap = new ApiParams();
        ap.put("code", execute);
        return new ApiRequest("execute", ap);
    }

    public static ApiRequest getFriendRequests() {
        return new ApiRequest("execute.friends_getRequests");
    }

    public static ApiRequest getSuggestions(String fields) {
        ApiParams ap = new ApiParams();
        if (!TextUtils.isEmpty(fields)) ap.put("fields", fields);
        return new ApiRequest("friends.getSuggestions", ap);
    }

}
