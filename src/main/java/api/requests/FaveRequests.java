/*
 * Builds bookmark requests: adding and removing users, communities and posts, and paging through
 * saved links, photos, posts and users. Community ids arrive negative and are negated for
 * group_id, while post owner ids and user ids are sent as given. Bulk removals pass their list
 * through CounterFormatter to execute.* server procedures, so one call covers many items.
 */
package api.requests;

import java.util.List;

import app.vk.api.ApiParams;
import app.vk.api.ApiRequest;
import app.vk.api.CounterFormatter;

public class FaveRequests {
    public static ApiRequest addGroup(long j) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("group_id", -j);
        return new ApiRequest("fave.addGroup", apiParams);
    }

    public static ApiRequest addPost(long j, long j2) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("owner_id", j);
        apiParams.put("id", j2);
        return new ApiRequest("fave.addPost", apiParams);
    }

    public static ApiRequest addUser(long j) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("user_id", j);
        return new ApiRequest("fave.addUser", apiParams);
    }

    /**
     * getFaves and getFavePosts share fave.get and differ only in item_type, "link" versus "post",
     * and in getFavePosts asking for extended data.
     */
    public static ApiRequest getFaves(int i, int i2) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("offset", i);
        apiParams.put("count", i2);
        apiParams.put("item_type", "link");
        return new ApiRequest("fave.get", apiParams);
    }

    public static ApiRequest getFavePhotos(int i, int i2) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("offset", i);
        apiParams.put("count", i2);
        return new ApiRequest("fave.getPhotos", apiParams);
    }

    public static ApiRequest getFavePosts(int i, int i2) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("offset", i);
        apiParams.put("count", i2);
        apiParams.put("extended", 1);
        apiParams.put("item_type", "post");
        return new ApiRequest("fave.get", apiParams);
    }

    /**
     * Uses the execute.faveGetUsers server procedure instead of a plain fave method, sending a
     * fixed profile field list with offset and count.
     */
    public static ApiRequest getFaveUsers(int i, int i2) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("offset", i);
        apiParams.put("count", i2);
        apiParams.put("fields", "photo_100,photo_200,status,online,sex,last_seen,common_count,online_mobile,online_app,is_friend");
        return new ApiRequest("execute.faveGetUsers", apiParams);
    }

    public static ApiRequest removeGroup(long j) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("group_id", -j);
        return new ApiRequest("fave.removeGroup", apiParams);
    }

    public static ApiRequest removeLinks(List<String> list) {
        ApiParams apiParams = new ApiParams();
        // Link ids are strings and go through joinStrings, whereas removeUsers joins numeric ids
        // with joinIds; the whole list travels in one link_ids value.
        apiParams.put("link_ids", CounterFormatter.joinStrings(list));
        return new ApiRequest("execute.faveRemoveLinks", apiParams);
    }

    public static ApiRequest removePost(long j, long j2) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("owner_id", j);
        apiParams.put("id", j2);
        return new ApiRequest("fave.removePost", apiParams);
    }

    public static ApiRequest removeUser(long j) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("user_id", j);
        return new ApiRequest("fave.removeUser", apiParams);
    }

    public static ApiRequest removeUsers(List<Long> list) {
        ApiParams apiParams = new ApiParams();
        // User ids are joined with no sign change, unlike the group methods in this class.
        apiParams.put("user_ids", CounterFormatter.joinIds(list));
        return new ApiRequest("execute.faveRemoveUsers", apiParams);
    }
}
