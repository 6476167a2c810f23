/*
 * Builds two storage requests: execute.getCollections with no parameters, and a storage.set POST.
 * In storage.set a null or empty value leaves the value parameter out, and global is sent as 1
 * only when requested, never as 0.
 */
package com.qualadex.vkontakte.api.methods;

import android.text.TextUtils;

import com.qualadex.vkontakte.api.ApiParams;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiRequest.HttpMethod;

public class StorageRequests {
	
	public static ApiRequest getCollections() {
		ApiParams params = new ApiParams();
		return new ApiRequest("execute.getCollections", params);
	}
	
	public static ApiRequest setStorageValue(String key, String value, boolean global) {
		ApiParams params = new ApiParams();
		params.put("key", key);
		if(!TextUtils.isEmpty(value)) {
			params.put("value", value);
		}
		if(global) {
			params.put("global", 1);
		}
		return new ApiRequest( "storage.set", params, HttpMethod.POST );
	}
	
}
