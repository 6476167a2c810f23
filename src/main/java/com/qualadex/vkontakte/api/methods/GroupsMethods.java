/*
 * Builds community requests for membership, lookup, member lists, invites and search. Most methods
 * take the group as a negative owner id and negate it for group_id, so -42 is sent as 42.
 * getSuggestedGroups and leaveGroups instead join the given ids unchanged. Lists are flattened
 * into one parameter with Utils.joinLongs, and no method keeps state between calls.
 */
package com.qualadex.vkontakte.api.methods;

import android.text.TextUtils;

import com.qualadex.vkontakte.api.ApiParams;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GroupsMethods {

    /**
     * filter and fields are optional and are skipped when null or empty; extended is always on.
     */
    public static ApiRequest getUserGroups(long userId, String filter, String fields) {
        ApiParams ap = new ApiParams();
        ap.put("user_id", userId);
        ap.put("extended", Boolean.TRUE);
        if (!TextUtils.isEmpty(filter)) ap.put("filter", filter);
        if (!TextUtils.isEmpty(fields)) ap.put("fields", fields);
        return new ApiRequest("groups.get", ap);
    }

    public static ApiRequest getGroupsById(List<Long> groupIds, String fields) {
        ApiParams ap = new ApiParams();
        // The list is copied before negating, so the caller's list is left untouched; [-1, -2] is
        // sent as 1 and 2.
        List<Long> groups = new ArrayList<>(groupIds);
        for (int i = 0; i < groups.size(); i++)
            groups.set(i, -groups.get(i));
        ap.put("group_ids", Utils.joinLongs(groups));
        ap.put("fields", fields);
        // GET is set explicitly here rather than left to the ApiRequest default.
        return new ApiRequest("groups.getById", ap, ApiRequest.HttpMethod.GET);
    }

    public static ApiRequest getFullGroup(long id) {
        ApiParams ap = new ApiParams();
        ap.put("group_id", -id);
        return new ApiRequest("execute.getFullGroup", ap);
    }

    public static ApiRequest getMembers(long id, int offset, int count, String filter) {
        ApiParams ap = new ApiParams();
        ap.put("group_id", -id);
        ap.put("offset", offset);
        ap.put("count", count);
        // The member fields are fixed; only filter varies, and it is dropped when empty.
        ap.put("fields", "photo_100,online,status,last_seen");
        if (!TextUtils.isEmpty(filter)) ap.put("filter", filter);
        return new ApiRequest("groups.getMembers", ap);
    }

    public static ApiRequest getSuggestedGroups(List<Long> groupIds) {
        ApiParams ap = new ApiParams();
        ap.put("group_ids", Utils.joinLongs(groupIds));
        ap.put("fields", "photo_100,photo_200,status,start_date,finish_date");
        return new ApiRequest("execute.getSuggestedGroups", ap);
    }

    public static ApiRequest inviteToGroup(long groupId, long userId) {
        ApiParams ap = new ApiParams();
        ap.put("group_id", -groupId);
        ap.put("user_id", userId);
        return new ApiRequest("groups.invite", ap);
    }

    public static ApiRequest joinGroup(long groupId, Boolean notSure) {
        ApiParams ap = new ApiParams();
        ap.put("group_id", -groupId);
        // A null notSure omits the parameter; true sends 1 and false sends 0.
        if (notSure != null) ap.put("not_sure", notSure ? 1 : 0);
        return new ApiRequest("groups.join", ap);
    }

    public static ApiRequest leaveGroup(long groupId) {
        ApiParams ap = new ApiParams();
        ap.put("group_id", -groupId);
        return new ApiRequest("groups.leave", ap);
    }

    public static ApiRequest leaveGroups(List<Long> groupIds) {
        ApiParams ap = new ApiParams();
        ap.put("group_ids", Utils.joinLongs(groupIds));
        return new ApiRequest("execute.groupsLeave", ap);
    }

    public static ApiRequest searchGroups(String query, int offset, JSONObject filter) {
        ApiParams ap = new ApiParams();
        // A null query is replaced by a single space. count is fixed at 50, so callers page by
        // advancing offset in steps of 50.
        ap.put("q", query == null ? " " : query);
        ap.put("offset", offset);
        ap.put("count", 50);
        ap.put("fields", "photo_100,photo_200,status,start_date,finish_date");
        // filter is read as JSON with optional country and city objects and a type string. optInt
        // gives 0 for a missing id, and an absent or empty type is skipped.
        if (filter != null) {
            JSONObject country = filter.optJSONObject("country");
            if (country != null) ap.put("country_id", country.optInt("id"));
            JSONObject city = filter.optJSONObject("city");
            if (city != null) ap.put("city_id", city.optInt("id"));
            String type = filter.optString("type");
            if (!TextUtils.isEmpty(type)) ap.put("type", type);
        }
        return new ApiRequest("groups.search", ap);
    }

}
