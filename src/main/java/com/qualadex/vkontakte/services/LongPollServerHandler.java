/*
 * Handles the reply to the long-poll server request. It stores key, server and ts on the service,
 * refreshes the unread count from the counters, and marks the service Connected; an error sets the
 * state back to Started. The running flag works as a one-shot: the first reply that succeeds
 * clears it and calls syncState if unread messages exist.
 */
package com.qualadex.vkontakte.services;

import com.qualadex.vkontakte.Preferences;
import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;

import org.json.JSONObject;

class LongPollServerHandler extends ApiCallback {
	
	final LongPollService service;
	
	LongPollServerHandler(LongPollService service) {
		this.service = service;
	}
	
	@Override
	public void onError(ApiError error) {
		service.setState(LongPollState.Started);
		super.onError(error);
	}
	
	@Override
	public void onResponse(ApiResponse resp) {
	
		// In invisible mode the account is set offline again on every server reply.
		if (Preferences.isInvisible())
			Session.accountMethods.setOffline();
		
		JSONObject response = resp.json.optJSONObject("response");
		
		if (response != null) {
		
			JSONObject server = response.optJSONObject("server");
		
			// If the server object is missing, the earlier key, server and ts are kept.
			if (server != null) {
				service.key = server.optString("key");
				service.server = server.optString("server");
				service.ts = server.optLong("ts");
			}
			
			JSONObject counters = response.optJSONObject("counters");
			
			if (counters != null)
				LongPollService.updateUnreadCount(counters.optInt("messages"));			
			
			service.state = LongPollState.Connected;
			
			// Only the first reply after running was set can trigger syncState, because the flag
			// is cleared here.
			if (service.running) {
				service.running = false;
				if (LongPollService.unreadCount > 0)
					service.syncState();
			}
		}
		
	}
	
}
