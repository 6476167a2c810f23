/*
 * Builds the execute.getStickers request with the merchant fixed to "google" and the caller's
 * stickers hash passed through unchanged.
 */
package com.qualadex.vkontakte.api.methods;

import com.qualadex.vkontakte.api.ApiParams;
import com.qualadex.vkontakte.api.ApiRequest;

public class StickerRequests {
	
	public static ApiRequest getStickers(String hash) {
		ApiParams params = new ApiParams();
		params.put("merchant", "google");
		params.put("stickers_hash", hash);
		return new ApiRequest("execute.getStickers", params);
	}
	
}
