/*
 * Builds user-related API requests: each static factory fills a fresh ApiParams and wraps it in an
 * ApiRequest naming a server method, without sending anything. Optional inputs are added only when
 * set, so the server applies its own defaults when they are missing. The caller sends or queues
 * the returned request. The only shared state read is the session's access token in
 * getFullProfile.
 */
package api.requests;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONObject;

import api.AccessToken;
import api.ApiParams;
import api.ApiRequest;
import api.Session;

public class UserRequests {

	public static ApiRequest getUser(long userId, String fields){
		ApiParams params = new ApiParams();
		params.put("user_ids", userId);
		if(!TextUtils.isEmpty(fields))
			params.put("fields", fields);
		return new ApiRequest("users.get", params);
	}

	/**
	 * Joins the ids with commas, so [1, 2, 3] becomes "1,2,3"; an empty list sends an empty value.
	 */
	public static ApiRequest getUsers(List<Long> ids, String fields){
		ApiParams params = new ApiParams();
		StringBuilder sb = new StringBuilder();
		for(Long id:ids){
			// The separator goes before every id except the first, so there is no trailing comma.
			if(sb.length()!=0)
				sb.append(",");
			sb.append(id);
		}
		params.put("user_ids", sb);
		if(!TextUtils.isEmpty(fields))
			params.put("fields", fields);
		return new ApiRequest("users.get", params);
	}

	/**
	 * Always asks for the first 1000 followers from offset 0, with no paging.
	 */
	public static ApiRequest getFollowers(long userId){
		ApiParams params = new ApiParams();
		params.put("user_id", userId);
		params.put("offset", 0);
		params.put("count", 1000);
		params.put("fields", "photo_100,photo_200,status,online,sex,last_seen,common_count,online_mobile,online_app,is_friend");
		return new ApiRequest("users.getFollowers", params);
	}

	public static ApiRequest getFullProfile(long userId){
		ApiParams params = new ApiParams();
		params.put("user_id", userId);
		AccessToken token = Session.getAccessToken();
		// With no session token, the request is sent with only the user id.
		if (token != null) {
			params.put("token", token.token);
		}
		return new ApiRequest("execute.getFullProfile", params);
	}

	public static ApiRequest getSubscriptions(long userId, int offset, int count){
		ApiParams params = new ApiParams();
		params.put("user_id", userId);
		params.put("offset", offset);
		params.put("count", count);
		params.put("extended", 1);
		params.put("fields", "photo_100");
		return new ApiRequest("users.getSubscriptions", params);
	}

	public static ApiRequest reportUser(long userId, String complaintType){
		ApiParams params = new ApiParams();
		params.put("user_id", userId);
		params.put("type", complaintType);
		return new ApiRequest("users.report", params);
	}

	/**
	 * Page size is fixed at 50; the caller moves through results with offset.
	 */
	public static ApiRequest searchUsers(String query, int offset, JSONObject filters){
		ApiParams params = new ApiParams();
		if(!TextUtils.isEmpty(query))
			params.put("q", query);
		params.put("offset", offset);
		params.put("count", 50);
		params.put("fields", "photo_100,photo_200,status,online,sex,last_seen,common_count,online_mobile,online_app,is_friend");
		// Each filter is sent only when present and non-zero or non-empty, because optInt gives 0
		// and optString gives "" for missing keys. For example {"gender":2,"age_from":18} adds
		// sex=2 and age_from=18 and nothing else.
		if(filters!=null){
			JSONObject country=filters.optJSONObject("country");
			if(country!=null)
				params.put("country", country.optInt("id"));
			JSONObject city=filters.optJSONObject("city");
			if(city!=null)
				params.put("city", city.optInt("id"));
			String hometown=filters.optString("hometown");
			if(!TextUtils.isEmpty(hometown))
				params.put("hometown", hometown);
			int gender=filters.optInt("gender");
			if(gender>0)
				params.put("sex", gender);
			int ageFrom=filters.optInt("age_from");
			if(ageFrom>0)
				params.put("age_from", ageFrom);
			int ageTo=filters.optInt("age_to");
			if(ageTo>0)
				params.put("age_to", ageTo);
		}
		return new ApiRequest("users.search", params);
	}

	public static ApiRequest searchGroupUsers(long groupId, String query, int offset, int count){
		ApiParams params = new ApiParams();
		// The query is sent even when null or empty.
		params.put("q", query);
		params.put("offset", offset);
		params.put("count", count);
		params.put("fields", "photo_100,online,status,last_seen");
		// The sign is flipped, so a caller passing -123 sends group_id 123.
		params.put("group_id", -groupId);
		return new ApiRequest("users.search", params);
	}

}
