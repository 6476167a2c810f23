/*
 * Applies a history reply to the service. Each entry of "history" goes to handleUpdate in order,
 * pending messages are flushed once after the loop, and a non-zero new_pts is saved in the
 * "longpoll" preferences of the current user.
 */
package com.qualadex.vkontakte.services;

import android.content.Context;

import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;

import org.json.JSONArray;
import org.json.JSONObject;

class HistoryHandler extends ApiCallback {
	
	final LongPollService service;
	
	HistoryHandler(LongPollService service) {
		this.service = service;
	}
	
	@Override
	public void onResponse(ApiResponse resp)  {
				
		JSONObject response = resp.json.optJSONObject("response");
		
		if (response != null) {
			
			JSONArray history = response.optJSONArray("history");
			if (history != null) {
				
				for (int i = 0; i < history.length(); i++) {
				
					JSONArray update = history.optJSONArray(i);
					
					// An entry that is not an array reaches handleUpdate as null.
					service.handleUpdate(update);
				}
				
				service.flushPendingMessages();
			}
			
			long ptsNew = response.optLong("new_pts");
			// optLong returns 0 when new_pts is absent, so the stored pts stays unchanged in that
			// case.
			if (ptsNew != 0)
				service.getSharedPreferences("longpoll" + Session.getUserId(), Context.MODE_PRIVATE).edit().putLong("pts", ptsNew).commit();
		}
		
	}
	
}
