/*
 * Builds community requests: full and batch group info, members, a user's groups, suggestions,
 * invites, joining, leaving and search. Single-group methods take the community as a negative
 * owner id and send its negation as group_id. Batch lists are joined with
 * CounterFormatter.joinIds, and only getGroupsById flips their signs; getSuggestedGroups and
 * leaveGroups send the ids as given.
 */
package api.requests;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.vk.api.ApiParams;
import app.vk.api.ApiRequest;
import app.vk.api.CounterFormatter;

public class GroupsRequests {
    public static ApiRequest getFullGroup(long j) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("group_id", -j);
        return new ApiRequest("execute.getFullGroup", apiParams);
    }

    public static ApiRequest getGroups(long j, String str, String str2) {
        ApiParams apiParams = new ApiParams();
        // user_id is sent as given with extended=1 every time; filter and fields are added only
        // when non-empty.
        apiParams.put("user_id", j);
        apiParams.put("extended", 1);
        if (!TextUtils.isEmpty(str)) {
            apiParams.put("filter", str);
        }
        if (!TextUtils.isEmpty(str2)) {
            apiParams.put("fields", str2);
        }
        return new ApiRequest("groups.get", apiParams);
    }

    public static ApiRequest getGroupsById(List<Long> list, String str) {
        ApiParams apiParams = new ApiParams();
        // Works on a copy, so the caller's list keeps its negative ids; for example, [-1, -20] is
        // sent as the join of [1, 20]. A null list throws from the ArrayList constructor.
        ArrayList arrayList = new ArrayList(list);
        // Groups are stored with negative owner ids; the API expects positive group ids
        for (int i = 0; i < arrayList.size(); i++) {
            arrayList.set(i, Long.valueOf(-((Long) arrayList.get(i)).longValue()));
        }
        apiParams.put("group_ids", CounterFormatter.joinIds(arrayList));
        // fields is put without an emptiness check, and the HTTP method is set to GET explicitly.
        apiParams.put("fields", str);
        return new ApiRequest("groups.getById", apiParams, ApiRequest.HttpMethod.GET);
    }

    public static ApiRequest getMembers(long j, int i, int i2, String str) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("group_id", -j);
        apiParams.put("offset", i);
        apiParams.put("count", i2);
        // The member field list is fixed; the optional filter is sent only when non-empty.
        apiParams.put("fields", "photo_100,online,status,last_seen");
        if (!TextUtils.isEmpty(str)) {
            apiParams.put("filter", str);
        }
        return new ApiRequest("groups.getMembers", apiParams);
    }

    public static ApiRequest getSuggestedGroups(List<Long> list) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("group_ids", CounterFormatter.joinIds(list));
        apiParams.put("fields", "photo_100,photo_200,status,start_date,finish_date");
        return new ApiRequest("execute.getSuggestedGroups", apiParams);
    }

    public static ApiRequest inviteToGroup(long j, long j2) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("group_id", -j);
        apiParams.put("user_id", j2);
        return new ApiRequest("groups.invite", apiParams);
    }

    public static ApiRequest joinGroup(long j, Boolean bool) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("group_id", -j);
        // not_sure is sent only for a non-null Boolean: true sends 1, false sends 0, and null
        // omits it.
        if (bool != null) {
            apiParams.put("not_sure", bool.booleanValue() ? 1 : 0);
        }
        return new ApiRequest("groups.join", apiParams);
    }

    public static ApiRequest leaveGroup(long j) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("group_id", -j);
        return new ApiRequest("groups.leave", apiParams);
    }

    public static ApiRequest leaveGroups(List<Long> list) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("group_ids", CounterFormatter.joinIds(list));
        return new ApiRequest("execute.groupsLeave", apiParams);
    }

    public static ApiRequest searchGroups(String str, int i, JSONObject jSONObject) {
        ApiParams apiParams = new ApiParams();
        // A null query is sent as a single space, and every page is fixed at 50 results.
        apiParams.put("q", str == null ? " " : str);
        apiParams.put("offset", i);
        apiParams.put("count", 50);
        apiParams.put("fields", "photo_100,photo_200,status,start_date,finish_date");
        // Filters come from an optional JSON object: country.id and city.id become country_id and
        // city_id, and optInt yields 0 when id is absent. A non-empty type string is passed
        // through. A null object sends no filters.
        if (jSONObject != null) {
            JSONObject optJSONObject = jSONObject.optJSONObject("country");
            if (optJSONObject != null) {
                apiParams.put("country_id", optJSONObject.optInt("id"));
            }
            JSONObject optJSONObject2 = jSONObject.optJSONObject("city");
            if (optJSONObject2 != null) {
                apiParams.put("city_id", optJSONObject2.optInt("id"));
            }
            String optString = jSONObject.optString("type");
            if (!TextUtils.isEmpty(optString)) {
                apiParams.put("type", optString);
            }
        }
        return new ApiRequest("groups.search", apiParams);
    }
}
