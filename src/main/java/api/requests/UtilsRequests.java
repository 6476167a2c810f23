/*
 * Builds requests for two utility API methods, one taking a screen name and one taking no
 * parameters.
 */
package api.requests;

import api.ApiParams;
import api.ApiRequest;

public class UtilsRequests {

	public static ApiRequest resolveScreenName(String screenName){
		ApiParams params = new ApiParams();
		params.put("screen_name", screenName);
		return new ApiRequest("utils.resolveScreenName", params);
	}

	public static ApiRequest getServerTime(){
		return new ApiRequest("utils.getServerTime");
	}

}
