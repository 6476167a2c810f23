/*
 * Builds user lookup and search requests, each from a fresh parameter set handed to an ApiRequest.
 * Single and batch lookups both go to users.get, with user_ids holding one id or a comma-joined
 * list. Follower, subscription and search requests add fixed field lists. searchUsers turns an
 * optional JSON filter object into search parameters, and searchGroupUsers runs the same search
 * within a group.
 */
package com.qualadex.vkontakte.api.methods;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONObject;

import com.qualadex.vkontakte.api.ApiParams;
import com.qualadex.vkontakte.api.ApiRequest;

public class UserRequests {
	
	public static ApiRequest getUser(long uid, String fields) {
		ApiParams params = new ApiParams();
		params.put("user_ids", uid);
		if(!TextUtils.isEmpty(fields)) {
			params.put("fields", fields);
		}
		return new ApiRequest( "users.get", params );
	}
	
	public static ApiRequest getUsers(List<Long> uids, String fields) {
		ApiParams params = new ApiParams();
		// Ids are comma-joined with no trailing separator, so [1, 2, 3] becomes "1,2,3". An empty
		// list leaves user_ids empty.
		StringBuilder sUids = new StringBuilder();
		for(Long uid : uids) {
			if(sUids.length() != 0) {
				sUids.append(",");
			}
			sUids.append(uid);
		}
		params.put("user_ids", sUids);
		if(!TextUtils.isEmpty(fields)) {
			params.put("fields", fields);
		}
		return new ApiRequest( "users.get", params );
	}
	
	public static ApiRequest getFollowers(long userId) {
		ApiParams params = new ApiParams();
		params.put("user_id", userId);
		// This always asks for the first 1000 followers, because callers cannot set an offset or
		// count.
		params.put("offset", 0);
		params.put("count", 1000);
		params.put("fields", "photo_100,photo_200,status,online,sex,last_seen,common_count,online_mobile,online_app,is_friend");
		return new ApiRequest( "users.getFollowers", params );
	}
	
	public static ApiRequest getFullProfile(long uid) {
		ApiParams params = new ApiParams();
		params.put("user_id", uid);
		return new ApiRequest( "execute.getFullProfile", params );
	}
	
	public static ApiRequest getSubscriptions(long userId, int offset, int count) {
		ApiParams params = new ApiParams();
		params.put("user_id", userId);
		params.put("offset", offset);
		params.put("count", count);
		params.put("extended", 1);
		params.put("fields", "photo_100");
		return new ApiRequest( "users.getSubscriptions", params );
	}
	
	/**
	 * Results are fixed at 50 per call, so callers page by moving offset. An empty query leaves q
	 * out.
	 */
	public static ApiRequest searchUsers(String query, int offset, JSONObject fields) {
		ApiParams params = new ApiParams();
		if(!TextUtils.isEmpty(query))
			params.put("q", query);
		params.put("offset", offset);
		params.put("count", 50);
		params.put("fields", "photo_100,photo_200,status,online,sex,last_seen,common_count,online_mobile,online_app,is_friend");
		// optJSONObject, optString and optInt give null, an empty string or 0 for missing keys, so
		// absent filters are skipped, as are zero or negative numbers. The key gender is sent as
		// sex, so {"gender":2,"age_from":18} yields sex=2 and age_from=18.
		if(fields != null) {
			JSONObject country = fields.optJSONObject("country");
			if(country != null) {
				params.put("country", country.optInt("id"));
			}
			JSONObject city = fields.optJSONObject("city");
			if(city != null) {
				params.put("city", city.optInt("id"));
			}
			String hometown = fields.optString("hometown");
			if(!TextUtils.isEmpty(hometown)) {
				params.put("hometown", hometown);
			}
			int sex = fields.optInt("gender");
			if(sex > 0) {
				params.put("sex", sex);
			}
			int ageFrom = fields.optInt("age_from");
			if(ageFrom > 0) {
				params.put("age_from", ageFrom);
			}
			int ageTo = fields.optInt("age_to");
			if(ageTo > 0) {
				params.put("age_to", ageTo);
			}
		}
		return new ApiRequest( "users.search", params );
	}
	
	public static ApiRequest searchGroupUsers(long gid, String query, int offset, int count) {
		ApiParams params = new ApiParams();
		params.put("q", query);
		params.put("offset", offset);
		params.put("count", count);
		params.put("fields", "photo_100,online,status,last_seen");
		// gid is negated before sending, so -42 is sent as 42 and a positive gid goes out
		// negative.
		params.put("group_id", -gid);
		return new ApiRequest( "users.search", params );
	}
	
}
