/*
 * Copies the counts in a counters reply's "response" object into static fields of LongPollService,
 * or sets them all to 0 when that object is missing. It then passes the message count to
 * updateUnreadCount and sends a "polyglot.vk.counter.update" local broadcast so that listeners
 * reread the fields.
 */
package com.qualadex.vkontakte.services;

import android.content.Intent;

import com.qualadex.vkontakte.BroadcastSender;
import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;
import com.qualadex.vkontakte.api.ApiResponse;

import org.json.JSONObject;

final class CountersResponseHandler extends ApiCallback {
	
	@Override
	public void onResponse(ApiResponse resp) {
		
		JSONObject counters = resp.json.optJSONObject("response");
		
		if (counters != null) {
			
			LongPollService.nextUnused = counters.optInt("friends");			
			LongPollService.unreadCount = counters.optInt("messages");
			LongPollService.photosCount = counters.optInt("photos");
			LongPollService.videosCount = counters.optInt("videos");
			LongPollService.notesCount = counters.optInt("notes");
			LongPollService.giftsCount = counters.optInt("gifts");
			LongPollService.eventsCount = counters.optInt("events");
			LongPollService.groupsCount = counters.optInt("groups");
			LongPollService.notificationsCount = counters.optInt("notifications");
			
		} else {
			// A reply without a "response" object resets every counter to 0, so listeners see
			// zeros instead of the previous counts.
			LongPollService.nextUnused = 0;
			LongPollService.unreadCount = 0;
			LongPollService.photosCount = 0;
			LongPollService.videosCount = 0;
			LongPollService.notesCount = 0;
			LongPollService.giftsCount = 0;
			LongPollService.eventsCount = 0;
			LongPollService.groupsCount = 0;
			LongPollService.notificationsCount = 0;
		}
		
		// This runs after both branches, so the unread count is pushed out even when it was just
		// reset to 0.
		LongPollService.updateUnreadCount(LongPollService.unreadCount);
		
		BroadcastSender.sendLocalBroadcast(new Intent("polyglot.vk.counter.update"));
	}
	
}
