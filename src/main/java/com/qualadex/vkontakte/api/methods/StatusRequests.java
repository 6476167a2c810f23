/*
 * Builds the status.set POST request. A negative id is sent as a community, so userId -15 becomes
 * group_id 15; any other id is sent as user_id.
 */
package com.qualadex.vkontakte.api.methods;

import com.qualadex.vkontakte.api.ApiParams;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiRequest.HttpMethod;

public class StatusRequests {
	
	public static ApiRequest setStatus(long userId, String text) {
		ApiParams params = new ApiParams();
		if(userId < 0) {
			params.put("group_id", -userId);
		} else {
			params.put("user_id", userId);
		}
		params.put("text", text);
		return new ApiRequest( "status.set", params, HttpMethod.POST );
	}
}
