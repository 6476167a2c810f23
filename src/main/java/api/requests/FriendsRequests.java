/*
 * Builds friend-list requests: adding and deleting friends, listing all, mutual and online
 * friends, incoming requests and suggestions. Two methods embed script code as the "code"
 * parameter of the bare "execute" method, so the server feeds a friends call straight into
 * users.get and returns full profiles in one round trip. Optional text and fields values are added
 * only when non-empty.
 */
package api.requests;

import android.text.TextUtils;

import java.util.List;

import app.vk.api.ApiParams;
import app.vk.api.ApiRequest;
import app.vk.api.CounterFormatter;
import app.vk.api.Session;

public class FriendsRequests {
    public static ApiRequest addFriend(long j, String str) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("user_id", j);
        if (!TextUtils.isEmpty(str)) {
            apiParams.put("text", str);
        }
        return new ApiRequest("friends.add", apiParams);
    }

    public static ApiRequest deleteFriend(long j) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("user_id", j);
        return new ApiRequest("friends.delete", apiParams);
    }

    public static ApiRequest deleteFriends(List<Long> list) {
        ApiParams apiParams = new ApiParams();
        // Bulk removal goes through the execute.friendsDelete procedure with the ids joined by
        // CounterFormatter.joinIds.
        apiParams.put("user_ids", CounterFormatter.joinIds(list));
        return new ApiRequest("execute.friendsDelete", apiParams);
    }

    public static ApiRequest getFriends(long j, String str) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("user_id", j);
        // Always ordered by hints; a null or empty str leaves fields out and uses the server's
        // default fields.
        apiParams.put("order", "hints");
        if (!TextUtils.isEmpty(str)) {
            apiParams.put("fields", str);
        }
        return new ApiRequest("friends.get", apiParams);
    }

    public static ApiRequest getMutualFriends(long j) {
        // The id is concatenated into the script, and getMutual's result is used directly as
        // users.get's user_ids; for example, j = 42 produces target_uid:42.
        String str = "return API.users.get({user_ids:API.friends.getMutual({target_uid:" + j + "}),fields:\"photo_100,status,online,sex,last_seen,common_count,online_mobile,online_app\"});";
        ApiParams apiParams = new ApiParams();
        apiParams.put("code", str);
        return new ApiRequest("execute", apiParams);
    }

    public static ApiRequest getOnlineFriends(long j) {
        // Unlike getMutualFriends, the id is quoted inside the script; both variants ask users.get
        // for the same fixed field list.
        String str = "return API.users.get({user_ids:API.friends.getOnline({user_id:\"" + j + "\",order:\"hints\"}),fields:\"photo_100,status,online,sex,last_seen,common_count,online_mobile,online_app\"});";
        // Ordering by hints is only requested for the current user's own friends
        if (j != Session.getUserId()) {
            str = "return API.users.get({user_ids:API.friends.getOnline({user_id:\"" + j + "\"}),fields:\"photo_100,status,online,sex,last_seen,common_count,online_mobile,online_app\"});";
        }
        ApiParams apiParams = new ApiParams();
        apiParams.put("code", str);
        return new ApiRequest("execute", apiParams);
    }

    public static ApiRequest getRequests() {
        return new ApiRequest("execute.friends_getRequests");
    }

    public static ApiRequest getSuggestions(String str) {
        ApiParams apiParams = new ApiParams();
        if (!TextUtils.isEmpty(str)) {
            apiParams.put("fields", str);
        }
        return new ApiRequest("friends.getSuggestions", apiParams);
    }
}
