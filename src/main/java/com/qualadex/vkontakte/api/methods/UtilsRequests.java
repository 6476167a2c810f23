/*
 * Builds two utility requests: the server time query, which takes no parameters, and screen-name
 * resolution, which sends the given name as screen_name.
 */
package com.qualadex.vkontakte.api.methods;

import com.qualadex.vkontakte.api.ApiParams;
import com.qualadex.vkontakte.api.ApiRequest;

public class UtilsRequests {
	
	public static ApiRequest getServerTime() {
		return new ApiRequest( "utils.getServerTime" );
	}
	
	public static ApiRequest resolveScreenName(String domain) {
		ApiParams params = new ApiParams();
		params.put("screen_name", domain);
		return new ApiRequest( "utils.resolveScreenName", params );
	}
}
